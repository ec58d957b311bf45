/*
 * Builds the tagged-PDF structure tree while layout boxes are painted into a PdfGraphics2D. For
 * each box, the paint callbacks resolve a TagResult: a structure element, an artifact tag name, or
 * nothing. The result is cached per first twin, so every fragment of a box shares one element.
 * paintContent and paintOverlay open and close marked-content sequences on the page content
 * stream, and tryPaintElement, paintElement and paintPage are further calls that open or end them.
 * paintOverlay also attaches queued annotations and form widgets, and after each page container it
 * moves footnotes to their anchors, normalizes tables and lists, and checks heading order. The
 * constructor creates the /Document root, and clearState writes the remaining kids and ends the
 * tagger's use.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.pdfreactor.annotation.StructureElements;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.lowagie.text.pdf.PdfArray;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfDictionary;
import com.dallator.lowagie.text.pdf.PdfFormField;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfNumber;
import com.dallator.lowagie.text.pdf.PdfObject;
import com.dallator.lowagie.text.pdf.PdfString;
import com.dallator.lowagie.text.pdf.PdfStructureElement;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.pdfreactor.annotation.PdfPaintUtils;
import com.dallator.pdfreactor.annotation.conformance.PdfConformance;
import com.dallator.pdfreactor.conversion2.PageMarginComparator;
import com.dallator.util.CollectionUtils;
import com.dallator.util.ClassNames;
import com.dallator.util.css.CssValues;
import com.dallator.util.Log;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.form.FormElement;
import com.dallator.xml.core.util.PaintHandler;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.effect.Painter;
import com.dallator.xml.core.view.font.FontResolver;
import com.dallator.xml.core.view.floating.FloatBox;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.text.TextSequence;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.core.view.pagefloat.PageFloat;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.b.column.MultiColumnFormatter;
import com.dallator.xml.replacedElements.BaseReplacedElement;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.xml.replacedElements.EmbeddedSvgReplacedElement;
import com.dallator.xml.replacedElements.BarcodeElement;
import com.dallator.xml.replacedElements.barcode.BarcodeReplacedElement;
import com.dallator.xml.replacedElements.QrCodeElement;
import com.dallator.xml.replacedElements.canvas.CanvasReplacedElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

public class StructureTagger implements PaintHandler, Painter, HyperlinkAnnotator.AnnotationListener {
	
	/**
	 * The /Document element created under the writer's structure tree root; every element made by
	 * createElements descends from it, and resolveStructure returns it for the view root and
	 * viewport.
	 */
	private PdfStructureElement rootElement = null;
	/**
	 * Created on first need in paintOverlay as a /Private child of the root; it collects /Link
	 * elements for annotations found while an artifact sequence is open, where the box has no
	 * element of its own.
	 */
	private PdfStructureElement privateElement= null;
	
	/**
	 * Layout context of the box given to the constructor; used for logging warnings and for
	 * setting the terminating exception in reportError.
	 */
	private ViewRoot context = null;
	/**
	 * Box whose element's marked content paintElement opened last; endMarkedSectionOf reopens it
	 * after an artifact sequence closes and clears it when an element sequence ends outside any
	 * artifact.
	 */
	private LayoutBox currentNode = null;
	/**
	 * Name of the artifact sequence currently open (for example Pagination or Layout), or null
	 * while tagged content is painted; consecutive boxes with the same tag share one sequence.
	 */
	private String currentTag = null;
	/**
	 * Saves currentTag across paint groups: paintContent pushes and paintOverlay pops for each box
	 * with the paint group flag, so those two calls must come in matching pairs.
	 */
	private LinkedList<String> tagStack = null;
	/**
	 * Set when paintContent opened element marked content for a text or replaced box; the next
	 * paintOverlay ends that sequence and resets the flag.
	 */
	private boolean pendingClose = false;
	/**
	 * Number of open artifact sequences; while it is above zero tryPaintElement opens nothing, and
	 * endMarkedSectionOf decrements it.
	 */
	private int markedDepth = 0;
	
	/**
	 * Resolved results keyed by the box's first twin, so a box split over lines or pages maps to
	 * one element; remapElements moves entries to cloned boxes.
	 */
	private HashMap<LayoutBox, TagResult> resultsByNode = new HashMap<>();
	/**
	 * Per list-holding element, the size of its /K array minus one as seen by the last
	 * checkHeadings pass; the next pass uses it to skip kids that were already sorted.
	 */
	private HashMap<PdfStructureElement, Integer> headingLevels;
	/**
	 * Maps structure elements (and other kids) by identity to the box that produced them;
	 * checkHeadings sorts kids by these boxes and only checks mapped headings, and
	 * fixHeadingLevels clears it after each page.
	 */
	private IdentityHashMap<PdfObject, LayoutBox> nodeByElement;
	/**
	 * Annotations reported by onAnnotationAdded, queued per box until paintOverlay for that box
	 * removes and attaches them.
	 */
	private HashMap<LayoutBox, LinkedList<PdfAnnotation>> annotationsByNode;
	/**
	 * Footnote anchor box to footnote content box, both first twins, in insertion order;
	 * paintOverlay processes and clears it at each page container.
	 */
	private LinkedHashMap<LayoutBox, LayoutBox> footnoteMap;
	/**
	 * /Table elements whose rows the layout placed out of document order; fixTableStructure leaves
	 * these tables unchanged.
	 */
	private HashSet<PdfStructureElement> tableElements;
	private LinkedList<PdfStructureElement> elementsToRemove;
	/**
	 * Memo for hasTaggedContent, valid only within one page; paintOverlay clears it at the end of
	 * each page container.
	 */
	private HashMap<LayoutBox, Boolean> taggedCache = new HashMap<>();
	
	/**
	 * Selects PDF/A-1 restrictions, whether form fields need /TU descriptions and whether a parent
	 * drops /Alt that its only child already carries.
	 */
	private PdfConformance conformance = null;
	private boolean htmlAttributesEnabled = false;
	private String defaultLanguage = null;
	private boolean skipTableNormalization = false;
	/**
	 * Optional; when set, paintOverlay places form widget kids under the structure element of
	 * their form element's box instead of the annotation's element.
	 */
	private FormFieldBuilder formResolver = null;
	
	/**
	 * Starts at zero and is decremented before each use, so the object references added in
	 * paintOverlay receive -1, -2, -3 and so on.
	 */
	private int refCounter = 0;
	/**
	 * Numbers the IDs given to moved footnotes without one: FOOTNOTE_RO_1, FOOTNOTE_RO_2 and so
	 * on.
	 */
	private int footnoteCounter = 0;
	/**
	 * Level of the last numbered heading seen by checkHeadingLevel, kept across pages so a jump is
	 * detected even when the headings are on different pages.
	 */
	private int lastHeadingLevel = 0;
	
	
	/**
	 * Tag-type keywords that, on their own, do not make a box count as taggable in
	 * hasTaggableContent.
	 */
	private static final EnumSet<CssKeyword> skippedTypes = EnumSet.of(
			CssKeyword.AUTO, CssKeyword.NONE, CssKeyword.ARTIFACT,
			CssKeyword.SIMPLE, CssKeyword.SIMPLE_BLOCK, CssKeyword.SIMPLE_BLOCK_STRICT, CssKeyword.SIMPLE_INLINE
			);
	
	/**
	 * Names for structure types, attribute owners, keys and values written into /A dictionaries
	 * and artifact property lists.
	 */
	private static final PdfName artifactName = new PdfName("Artifact");
	private static final PdfName attachedName = new PdfName("Attached");
	private static final PdfName beforeName = new PdfName("Before");
	private static final PdfName blockName = new PdfName("Block");
	private static final PdfName checkboxName = new PdfName("cb");
	private static final PdfName checkedName = new PdfName("checked");
	private static final PdfName colSpanName = new PdfName("ColSpan");
	private static final PdfName columnName = new PdfName("Column");
	private static final PdfName columnCountName = new PdfName("ColumnCount");
	private static final PdfName columnGapName = new PdfName("ColumnGap");
	private static final PdfName columnWidthsName = new PdfName("ColumnWidths");
	private static final PdfName onName = new PdfName("on");
	private static final PdfName offName = new PdfName("off");
	private static final PdfName neutralName = new PdfName("neutral");
	private static final PdfName descName = new PdfName("Desc");
	private static final PdfName documentName = new PdfName("Document");
	private static final PdfName endName = new PdfName("End");
	private static final PdfName headersName = new PdfName("Headers");
	private static final PdfName inlineName = new PdfName("Inline");
	private static final PdfName layoutName = new PdfName("Layout");
	private static final PdfName liName = new PdfName("LI");
	private static final PdfName lineThroughName = new PdfName("LineThrough");
	private static final PdfName listName = new PdfName("List");
	private static final PdfName listNumberingName = new PdfName("ListNumbering");
	private static final PdfName overlineName = new PdfName("Overline");
	private static final PdfName pushButtonName = new PdfName("pb");
	private static final PdfName placementName = new PdfName("Placement");
	private static final PdfName printFieldName = new PdfName("PrintField");
	private static final PdfName radioName = new PdfName("rb");
	private static final PdfName roleName = new PdfName("Role");
	private static final PdfName rowName = new PdfName("Row");
	private static final PdfName rowSpanName = new PdfName("RowSpan");
	private static final PdfName scopeName = new PdfName("Scope");
	private static final PdfName structElemName = new PdfName("StructElem");
	private static final PdfName startName = new PdfName("Start");
	private static final PdfName tableName = new PdfName("Table");
	private static final PdfName textDecorationColorName = new PdfName("TextDecorationColor");
	private static final PdfName textDecorationThicknessName = new PdfName("TextDecorationThickness");
	private static final PdfName textDecorationTypeName = new PdfName("TextDecorationType");
	private static final PdfName textFieldName = new PdfName("tv");
	private static final PdfName underlineName = new PdfName("Underline");
	
	
	/**
	 * Raw bytes of structure type names including the leading slash; hasTagName compares them with
	 * the bytes of an element's /S entry, avoiding a string conversion.
	 */
	private static final byte[] listBytes={'/','L'};
	private static final byte[] listItemBytes={'/','L','I'};
	private static final byte[] labelBytes={'/','L','b','l'};
	private static final byte[] listBodyBytes={'/','L','B','o','d','y'};
	private static final byte[] captionBytes = {'/', 'C', 'a', 'p', 't', 'i', 'o', 'n'};
	private static final byte[] tableBytes={'/','T','a','b','l','e'};
	private static final byte[] tdBytes = {'/', 'T', 'D'};
	private static final byte[] thBytes = {'/', 'T', 'H'};
	
	/**
	 * Maps tag-type keywords to PDF standard structure type spellings; enumToTag falls back to the
	 * keyword's toString for keywords not listed here.
	 */
	private static final EnumMap<CssKeyword, String> tagNames = new EnumMap<>(CssKeyword.class);
	static {
		tagNames.put(CssKeyword.PART, "Part");
		tagNames.put(CssKeyword.ART, "Art");
		tagNames.put(CssKeyword.SECT, "Sect");
		tagNames.put(CssKeyword.DIV, "Div");
		tagNames.put(CssKeyword.BLOCKQUOTE, "BlockQuote");
		tagNames.put(CssKeyword.CAPTION, "Caption");
		tagNames.put(CssKeyword.TOC, "TOC");
		tagNames.put(CssKeyword.TOCI, "TOCI");
		tagNames.put(CssKeyword.INDEX, "Index");
		tagNames.put(CssKeyword.NONSTRUCT, "NonStruct");
		tagNames.put(CssKeyword.PRIVATE, "Private");
		tagNames.put(CssKeyword.H, "H");
		tagNames.put(CssKeyword.H1, "H1");
		tagNames.put(CssKeyword.H2, "H2");
		tagNames.put(CssKeyword.H3, "H3");
		tagNames.put(CssKeyword.H4, "H4");
		tagNames.put(CssKeyword.H5, "H5");
		tagNames.put(CssKeyword.H6, "H6");
		tagNames.put(CssKeyword.P, "P");
		tagNames.put(CssKeyword.L, "L");
		tagNames.put(CssKeyword.LI, "LI");
		tagNames.put(CssKeyword.LBL, "Lbl");
		tagNames.put(CssKeyword.LBODY, "LBody");
		tagNames.put(CssKeyword.TABLE, "Table");
		tagNames.put(CssKeyword.TR, "TR");
		tagNames.put(CssKeyword.TH, "TH");
		tagNames.put(CssKeyword.TD, "TD");
		tagNames.put(CssKeyword.THEAD, "THead");
		tagNames.put(CssKeyword.TBODY, "TBody");
		tagNames.put(CssKeyword.TFOOT, "TFoot");
		tagNames.put(CssKeyword.SPAN, "Span");
		tagNames.put(CssKeyword.QUOTE, "Quote");
		tagNames.put(CssKeyword.NOTE, "Note");
		tagNames.put(CssKeyword.REFERENCE, "Reference");
		tagNames.put(CssKeyword.BIBENTRY, "BibEntry");
		tagNames.put(CssKeyword.CODE, "Code");
		tagNames.put(CssKeyword.LINK, "Link");
		tagNames.put(CssKeyword.ANNOT, "Annot");
		tagNames.put(CssKeyword.RUBY, "Ruby");
		tagNames.put(CssKeyword.RB, "RB");
		tagNames.put(CssKeyword.RT, "RT");
		tagNames.put(CssKeyword.RP, "RP");
		tagNames.put(CssKeyword.WARICHU, "Warichu");
		tagNames.put(CssKeyword.WT, "WT");
		tagNames.put(CssKeyword.WP, "WP");
		tagNames.put(CssKeyword.FIGURE, "Figure");
		tagNames.put(CssKeyword.FORMULA, "Formula");
		tagNames.put(CssKeyword.FORM, "Form");
	}
	
	/**
	 * Tags whose content is grouped directly: createElements adds no inner /P to them, a figure
	 * inside them gets no Block placement, and shouldSkipInline drops an anonymous paragraph
	 * inside them.
	 */
	private static Set<String> containerTags = CollectionUtils.setOf(new String[] {"P", "H", "H1", "H2", "H3", "H4", "H5", "H6", "LBody", "Lbl", "LI", "TD", "TH", "TOCI", "Reference", "Note", "Form"});
	/**
	 * Tags whose children are structural items, so createElements never wraps their inline content
	 * in an extra /P.
	 */
	private static Set<String> listTags=CollectionUtils.setOf(new String[] {"TOC", "L", "LI", "Table", "TBody", "THead", "TFoot", "TR"});
	
	/**
	 * Tags accepted under PDF/A-1; resolveStructure and resolveTagValue report any other tag as a
	 * conformance error.
	 */
	private static Set<String> knownTags=CollectionUtils.setOf(new String[] {"Part", "Art", "Sect", "Div", "BlockQuote", "Caption", "TOC", "TOCI", "Index", "NonStruct", "Private", "H", "H1", "H2", "H3", "H4", "H5", "H6", "P", "L", "LI", "Lbl", "LBody", "Table", "TR", "TH", "TD", "Span", "Quote", "Note", "Reference", "BibEntry", "Code", "Link",
			"Figure", "Formula", "Form"
			});
	
	/**
	 * Sets /Lang on both the structure tree root and the new /Document root, so languageOf can
	 * compare box languages against the default and write /Lang only where it differs.
	 */
	public StructureTagger(LayoutBox box, PdfContentByte content, String language, boolean htmlAttributesEnabled, PdfConformance conformance, boolean skipTableNormalization) {
		try {
			nodeByElement = new IdentityHashMap<PdfObject, LayoutBox>();
			headingLevels = new HashMap<PdfStructureElement, Integer>();
			tableElements = new HashSet<PdfStructureElement>();
			annotationsByNode = new HashMap<LayoutBox, LinkedList<PdfAnnotation>>();
			footnoteMap = new LinkedHashMap<LayoutBox, LayoutBox>();
			setLanguage(content.getPdfWriter().getStructureTreeRoot(), language);
			rootElement = new PdfStructureElement(content.getPdfWriter().getStructureTreeRoot(), documentName);
			rootElement.put(PdfName.TYPE, structElemName);
			setLanguage(rootElement, language);
			context = box.getLayoutContext();
			this.conformance = conformance;
			this.htmlAttributesEnabled = htmlAttributesEnabled;
			this.defaultLanguage = language;
			this.skipTableNormalization = skipTableNormalization;
		} catch (PdfXConformanceException e) {
			reportError(e);
		}
	}
	
	@Override
	public void paintContent(LayoutBox box, Graphics2D graphics) {
		// Only PDF output is tagged; painting to any other Graphics2D leaves the tagger's state
		// untouched.
		if(!(graphics instanceof PdfGraphics2D))
			return;
		try {
			// A paint group starts with no open artifact tag; the outer tag is saved here and
			// restored when paintOverlay pops it.
			if(box.hasPaintGroupFlag()) {
				if(tagStack==null)
					tagStack=new LinkedList<>();
				tagStack.push(currentTag);
				currentTag=null;
			}
			// A non-null text means the box lies in an artifact sequence, such as Pagination,
			// Layout or a tag inherited from its parent's result.
			String tag = getResult(box, graphics).getText();
			// The sequence is ended and reopened only when the tag changes, so consecutive boxes
			// with the same artifact tag stay inside one marked-content sequence.
			if(!ClassNames.isEqual(currentTag, tag)) {
				if(currentTag!=null)
					paintPage(graphics);
				currentTag = tag;
				if(currentTag != null)
					paintContent(currentTag, box, graphics);
			}
			// Text and replaced boxes outside an artifact open marked content for their enclosing
			// element; pendingClose makes the matching paintOverlay end it.
			if(currentTag == null && (box.isTextContent() || box.isReplacedElement())) {
				paintElement(box, graphics);
				pendingClose = true;
			}
		} catch (PdfXConformanceException e) {
			reportError(e);
		}
	}
	
	@Override
	public void paintOverlay(LayoutBox box, Graphics2D graphics) {
		if(!(graphics instanceof PdfGraphics2D))
			return;
		try {
			// Ends the sequence opened for this box, or an artifact sequence that a generated box
			// or paint group started, before annotations and page work run.
			if(pendingClose || (currentTag!=null && (box.isGenerated() || box.hasPaintGroupFlag()))) {
				paintPage(graphics);
				currentTag = null;
				pendingClose = false;
			}
			// Annotations are attached only after the box has painted, when its structure element
			// exists; removing them from the map keeps each annotation from being attached twice.
			LinkedList<PdfAnnotation> list = annotationsByNode.remove(box);
			if(!CollectionUtils.isNullOrEmpty(list)) {
				PdfStructureElement element;
				if(currentTag != null) {
					if (privateElement == null) {
						privateElement = newChildElement(rootElement, new PdfName("Private"));
					}
					element = newChildElement(privateElement, PdfName.LINK);
				} else {
					element = getResult(box, graphics).getElement(false);
				}
				// Climbs to the nearest /Link ancestor; if the climb leaves the structure
				// elements, the element itself serves as the parent for link references and /Alt.
				PdfStructureElement parent = element;
				while(parent instanceof PdfStructureElement && !PdfName.LINK.equals(parent.get(PdfName.S)))
					parent = (PdfStructureElement) parent.getParent();
				if(!(parent instanceof PdfStructureElement))
					parent = element;
				if (element != null) {
					for (PdfAnnotation annotation: list) {
						if (PdfName.LINK.equals(annotation.get(PdfName.SUBTYPE))) {
							// Links are referenced from the enclosing /Link element
							StructureElements.addObjectReference(parent, annotation, --refCounter);
							mapObjectToNode(parent, box);
							continue;
						} else if (annotation instanceof PdfFormField) {
							// Link kids
							if (!CollectionUtils.isNullOrEmpty(((PdfFormField) annotation).getKids())) {
								for (Object kid : ((PdfFormField) annotation).getKids()) {
									if (kid instanceof PdfFormField) {
										PdfStructureElement kidParent = element;
										if (formResolver != null) {
											FormElement formElement = formResolver.findElement((PdfFormField) kid);
											if (formElement != null) {
												LayoutBox formElementBox = formElement.getPageContext();
												if(formElementBox != null) {
													TagResult formResult = getResult(formElementBox, graphics);
													if (formResult != null) {
														PdfStructureElement formElementRootParent = formResult.getElement(false);
														if (formElementRootParent != null) {
															kidParent = formElementRootParent;
														}
													}
												}
											}
										}
										StructureElements.addObjectReference(kidParent, (PdfFormField) kid, --refCounter);
									}
								}
							}
						}
						// Every annotation other than a link is referenced from the box's element,
						// including form fields whose kids were handled above.
						StructureElements.addObjectReference(element, annotation, --refCounter);
						// When field descriptions are required and /TU is missing, formName fills
						// it; if that is empty, the field's /T name is copied.
						if (conformance.requiresFieldDescriptions() && annotation instanceof PdfFormField && !(annotation.get(PdfName.TU) instanceof PdfString)) {
							if (!setStringEntry(annotation, PdfName.TU, formName(box))) {
								if (annotation.get(PdfName.T) instanceof PdfString) {
									annotation.put(PdfName.TU, annotation.get(PdfName.T));
								}
							}
						}
					}
					// onlyChild keeps a child only when parent has exactly one structure element
					// child; a second child resets it to null and stops the loop.
					PdfStructureElement onlyChild = null;
					if(conformance.avoidsRedundantAlt()) {
						for (PdfStructureElement child: childElements(parent)) {
							if (onlyChild != null) {
								onlyChild = null;
								break;
							}
							onlyChild = child;
						}
					}
					if (onlyChild != null && onlyChild.get(PdfName.ALT) != null) {
						// If the only child has /Alt text, it becomes unnecessary for the parent
						parent.remove(PdfName.ALT);
					} else if (parent.get(PdfName.ALT) == null) {
						String altText = null;
						if(element != parent) {
							PdfString str = element.getAsString(PdfName.ALT);
							if(str != null)
								altText = str.toString();
						}
						if(box.getFirstChild() != null && box.getFirstChild() == box.getLastChild() && currentTag == null) {
							// Take the alt text of the single child
							TagResult otherResult = getResult(box.getFirstChild(), graphics);
							if (otherResult != null) {
								PdfStructureElement otherElement = otherResult.getElement(false);
								if(otherElement != null) {
									PdfString str = otherElement.getAsString(PdfName.ALT);
									if(str != null)
										altText = str.toString();
								}
							}
						}
						altText = AccessibleNames.resolveNameOrDefault(box, TextUtils.toNonNullString(altText));
						if (TextUtils.isEmpty(altText) && NodeUtils.firstElementChild(box.getElement()) == NodeUtils.lastElementChild(box.getElement())) {
							altText = AccessibleNames.resolveValue(NodeUtils.firstElementChild(box.getElement()), TextUtils.toNonNullString(altText), box.getLayoutContext());
						}
						if(TextUtils.isEmpty(altText)) {
							TextSequence sequence = box.getStyleInfo();
							if(sequence != null) {
								altText = sequence.toString().replaceAll("[\\s\\u00A0]+", " ").trim();
							}
						}
						if(TextUtils.isEmpty(altText)) {
							altText = "";
							List<LayoutBox> children = box.getChildBoxes();
							if(children != null)
								for(LayoutBox child : children)
									if(child.hasGeneratedText())
										altText += child.getGeneratedTextData().getNamespace();
						}
						setStringEntry(parent, PdfName.ALT, altText);
					}
					// Link annotations without /Contents take the parent's /Alt, so the annotation
					// and its structure element carry the same description.
					if (parent.get(PdfName.ALT) != null) {
						for (PdfAnnotation annotation: list) {
							if (PdfName.LINK.equals(annotation.get(PdfName.SUBTYPE))) {
								if (annotation.get(PdfName.CONTENTS) == null) {
									annotation.put(PdfName.CONTENTS, parent.get(PdfName.ALT));
								}
							}
						}
					}
				}
			}
			if(box.isPageContainer()) {
				// For each footnote, climbs from the anchor through its parents until one has an
				// element, then moves the footnote element under it with Inline placement.
				for(Map.Entry<LayoutBox, LayoutBox> entry : footnoteMap.entrySet()) {
					LayoutBox anchorBox = entry.getKey();
					LayoutBox anchorBoxX =  anchorBox;
					TagResult anchorResult = null;
					while (anchorBoxX != null && (anchorResult == null || anchorResult.getElement(false) == null)) {
						anchorBoxX = anchorBoxX.getFirstTwin();
						anchorResult = resultsByNode.get(anchorBoxX);
						anchorBoxX = anchorBoxX.getParent();
					}
					LayoutBox footnoteBox =  entry.getValue().getFirstTwin();
					TagResult footnoteResult = resultsByNode.get(footnoteBox);
					if(anchorResult != null && footnoteResult != null) {
						PdfStructureElement anchorElement = anchorResult.getElement(false);
						PdfStructureElement footnoteElement = footnoteResult.getElement(false);
						if(anchorElement != null && footnoteElement != null) {
							StructureElements.move(footnoteElement, anchorElement);
							// Content that is not a footnote box but was paired with an anchor is
							// retyped as /Note here.
							if(!footnoteBox.isFootnote())
								footnoteElement.put(PdfName.S, new PdfName("Note"));
							if(footnoteElement.get(PdfName.ID) == null)
								StructureElements.setId(footnoteElement, "FOOTNOTE_RO_" + ++footnoteCounter);
							setAttributeValue(footnoteElement, layoutName, placementName, inlineName, true);
							// Maps the moved note to the anchor box, so checkHeadings sorts it at
							// the anchor's position and not at the footnote area's.
							nodeByElement.put(footnoteElement, anchorBox);
						}
					}
				}
				footnoteMap.clear();
			}
			// Recomputed on each overlay of a /Table box, so the last fragment painted decides
			// whether fixTableStructure may reorganize the table.
			TagResult tagResult = getResult(box, graphics);
			if(tagResult!=null) {
				PdfStructureElement tagElement = tagResult.getElement(false);
				if(tagElement!=null)
					if(getTagName(tagElement).equals("Table"))
						if(hasReorderedContent(box))
							tableElements.add(tagElement);
						else
							tableElements.remove(tagElement);
			}
			// Page containers are the point where the tree built for a page is normalized, after
			// all of its boxes have been overlaid.
			if(box.isPageContainer())
				fixHeadingLevels();
			if(box.hasPaintGroupFlag())
				currentTag=tagStack.pop();
			// After a list marker whose element is /Lbl, an /LBody is created for the marker's
			// parent; with beforeLink set it replaces the parent's cached result, so the rest of
			// the item's content lands in /LBody.
			if(box.isMarkerRoot()) {
				TagResult labelTagResult = getResult(box, graphics);
				if (labelTagResult != null) {
					PdfStructureElement labelElement = labelTagResult.getElement(false);
					if(labelElement != null && hasTagName(labelElement, labelBytes))
						tryPaintElement("LBody", box.getParent(), true, false, graphics);
				}
			}
			if(box.isPageContainer())
				taggedCache.clear();
		} catch (PdfXConformanceException e) {
			reportError(e);
		}
	}
	
	/**
	 * Collects only the structure element kids of /K, whether /K holds one object or an array;
	 * marked-content references and other kids are left out.
	 */
	private static List<PdfStructureElement> childElements(PdfDictionary dict) {
		return toObjectList(dict.get(PdfName.K)).stream().filter(o -> o instanceof PdfStructureElement).map(o -> (PdfStructureElement) o).collect(Collectors.toList());
	}

	/**
	 * Gives a uniform read-only list: empty for null, the array's entries for an array, or a
	 * one-element list for a single object.
	 */
	private static List<PdfObject> toObjectList(PdfObject pdfObject) {
		if(pdfObject == null)
			return Collections.emptyList();
		else if(pdfObject.isArray())
			return Collections.unmodifiableList(((PdfArray)pdfObject).getArrayList());
		else
			return Collections.singletonList(pdfObject);
	}
	
	/**
	 * Whether the layout placed the box's children in another order than their elements have in the
	 * document (a table's footer group or bottom caption moved behind the rows that follow it).
	 */
	private static boolean hasReorderedContent(LayoutBox box) {
		// Children sharing one DOM element count once. For example, a footer group whose element
		// comes before the body rows in the document but is laid out after them returns true.
		Element previous = null;
		for(LayoutBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
			Element element = child.getElement();
			if(element == null || element == previous)
				continue;
			if(previous != null && (previous.compareDocumentPosition(element) & org.w3c.dom.Node.DOCUMENT_POSITION_PRECEDING) != 0)
				return true;
			previous = element;
		}
		return false;
	}

	/**
	 * Strips the leading slash from /S, so /TBody gives "TBody"; the dictionary must have /S set.
	 */
	private static String getTagName(PdfDictionary dictionary) {
		return dictionary.getAsName(PdfName.S).toString().substring(1);
	}
	
	/**
	 * wrongPageOrder (PDF/A-1) flattens every section into the table. Otherwise empty sections are
	 * dropped, the first /TBody becomes /THead when its grandchildren have more TH than TD, and
	 * sections are flattened when only bodies exist or no body does. Finally, TH grandchildren of
	 * the head, the first body or the table get Scope Column unless a Scope is already set.
	 */
	private void fixTableStructure(PdfStructureElement table, boolean wrongPageOrder) {
		if(!getTagName(table).equals("Table"))
			return;
		if(tableElements.contains(table))
			return;
		List<PdfStructureElement> children = childElements(table);
		if(wrongPageOrder) {
			// Move all <TBody>s etc to the table root
			for(PdfStructureElement child : children) {
				String name = getTagName(child);
				if(name.equals("TBody") || name.equals("THead") || name.equals("TFoot"))
					flattenSections(child);
			}
		} else if(!skipTableNormalization) {
			// Drop empty sections and check whether a <TBody> should become <THead>
			int bodyCount = 0;
			int headCount = 0;
			int footCount = 0;
			boolean removedEmpty = false;
			for(PdfStructureElement child : children)
				if(child.get(PdfName.K) == null && (getTagName(child).equals("TBody") || getTagName(child).equals("THead") || getTagName(child).equals("TFoot"))) {
					StructureElements.removeFromParent(child);
					removedEmpty = true;
				} else {
					if(getTagName(child).equals("TBody"))
						bodyCount++;
					else if(getTagName(child).equals("THead"))
						headCount++;
					else if(getTagName(child).equals("TFoot"))
						footCount++;
				}
			if(removedEmpty)
				children = childElements(table);
			if(bodyCount > 1 && headCount < 1) {
				// Counts cells two levels below the first /TBody. For example, 3 TH against 2 TD
				// turns it into /THead, which adjusts the counts used by the flattening test
				// below.
				PdfStructureElement bodyElement = children.stream().filter(child -> getTagName(child).equals("TBody")).findFirst().get();
				int tdCount = 0;
				int thCount = 0;
				for(PdfStructureElement section : childElements(bodyElement))
					for(PdfStructureElement row : childElements(section))
						if(getTagName(row).equals("TD"))
							tdCount++;
						else if(getTagName(row).equals("TH"))
							thCount++;
				if(thCount > tdCount) {
					bodyElement.put(PdfName.S, new PdfName("THead"));
					headCount++;
					bodyCount--;
				}
			}
			// Example: one /TBody and nothing else gives 0 heads, 0 feet and 1 body, so its rows
			// move straight under /Table; a /THead with no body is flattened too.
			if((headCount < 1 && footCount < 1 && bodyCount > 0) || bodyCount < 1) {
				// Move everything to the table root
				for(PdfStructureElement child : children)
					if(getTagName(child).equals("TBody") || getTagName(child).equals("THead") || getTagName(child).equals("TFoot"))
						flattenSections(child);
				children = childElements(table);
			}
		}
		PdfStructureElement parent = children.stream().filter(child -> getTagName(child).equals("THead")).findFirst().orElse(null);
		if(parent == null)
			parent = children.stream().filter(child -> getTagName(child).equals("TBody")).findFirst().orElse(null);
		if(parent == null)
			parent = table;
		for(PdfStructureElement section : childElements(parent))
			for(PdfStructureElement row : childElements(section))
				if(getTagName(row).equals("TH"))
					setAttributeValue(row, tableName, scopeName, columnName, false);
	}
	
	private static void flattenSections(PdfStructureElement parent) {
		// Iterates over a copy, because each move changes the section's kids; the section is
		// removed once it is empty.
		for(PdfObject child : new ArrayList<PdfObject>(childElements(parent))) {
			StructureElements.move(((PdfStructureElement)child), (PdfStructureElement)parent.getParent());
		}
		StructureElements.removeFromParent(parent);
	}
	
	public void fixHeadingLevels() {
		// Rebuilds the kid counts on each pass and then swaps them in, while checkHeadings reads
		// the previous pass's counts through this.headingLevels.
		elementsToRemove = new LinkedList<PdfStructureElement>();
		HashMap<PdfStructureElement, Integer> headingLevels = new HashMap<PdfStructureElement, Integer>();
		int errors = checkHeadings(rootElement, headingLevels);
		this.headingLevels = headingLevels;
		// checkHeadingLevel logs the first skip individually through warnNonRepeating, so this
		// summary counts only the later ones: 3 errors report 2 further headings.
		if(errors == 2)
			context.getLog().warn("[Tagging] Found further heading skipping levels.");
		else if(errors > 2)
			context.getLog().warn("[Tagging] Found " + (errors - 1) + " further headings skipping levels.");
		for(PdfStructureElement element : elementsToRemove)
			StructureElements.removeFromParent(element);
		// Clearing the map limits the next page's heading checks and sorting to elements mapped
		// after this point.
		nodeByElement.clear();
	}
	
	public HashMap<PdfStructureElement, Integer> swapHeadingMap(HashMap<PdfStructureElement, Integer> headingLevels){
		HashMap<PdfStructureElement, Integer> res = this.headingLevels;
		this.headingLevels = headingLevels;
		return res;
	}
	
	private int checkHeadings(PdfStructureElement tag, HashMap<PdfStructureElement, Integer> headingLevels) {
		// First fix tables and check our own tag
		int errors = 0;
		// Tables are normalized before their kids are visited, so the recursion sees the final
		// section layout.
		fixTableStructure(tag, conformance.isPdfA1());
		if(nodeByElement.get(tag) != null && checkHeadingLevel(tag, context.getLog()))
			errors++;
		// Then recurse into kids
		PdfObject kids = tag.get(PdfName.K);
		if(kids instanceof PdfStructureElement)
			errors += checkHeadings((PdfStructureElement)kids, headingLevels);
		else if(kids instanceof PdfArray) {
			// Records size minus one. For example, 5 kids store 4, and the next pass re-sorts from
			// index 4, so the last kid of this pass is ordered together with kids added later.
			headingLevels.put(tag, ((PdfArray)kids).size() - 1);
			List<PdfObject> list = ((PdfArray)kids).getArrayList();
			Integer availableCount = this.headingLevels.get(tag);
			if(availableCount != null && availableCount != 0)
				list = list.subList(availableCount, list.size());
			// Kids are ordered by their boxes' page position, with unmapped kids first, so heading
			// levels are checked in reading order and not in creation order.
			CollectionUtils.sortList(list, Comparator.comparing(nodeByElement::get, Comparator.nullsFirst(new PageMarginComparator(true))));
			for(PdfObject child : list) {
				if(child instanceof PdfStructureElement)
					errors += checkHeadings((PdfStructureElement)child, headingLevels);
			}
		}
		// Wrap /Lbl and /LBody children of lists into /LI elements
		if(hasTagName(tag, listBytes)) {
			// A list is rebuilt when its kids are a run of /LI followed only by /Lbl, /LBody or
			// /Caption. Any other kind of kid, including an /LI after that run, marks it valid and
			// leaves it unchanged.
			boolean invalid = true;
			int liCount = 0;
			int pList = 0;
			for(PdfStructureElement child : childElements(tag)) {
				if(pList == 0 && hasTagName(child, listItemBytes))
					liCount++;
				else if(hasTagName(child, labelBytes) || hasTagName(child, listBodyBytes) || hasTagName(child, captionBytes)) {
					pList = 1;
				} else {
					invalid = false;
					break;
				}
			}
			if(invalid){
				PdfStructureElement par = null;
				boolean lastWasLabel = false;
				List<PdfStructureElement> kidList = childElements(tag);
				// kidList is taken before any move, so the indices stay valid. Example: LI, Lbl,
				// LBody, Lbl, LBody becomes LI, LI(Lbl, LBody), LI(Lbl, LBody).
				for(int kid = liCount, kidCount = kidList.size(); kid < kidCount; kid++) {
					PdfStructureElement child = kidList.get(kid);
					// /Captions stay where they are
					if(hasTagName(child, captionBytes)) {
						// Fall-through
					}
					// A /Lbl that does not follow another /Lbl starts a new LI
					else {
						boolean isLabel = hasTagName(child, labelBytes);
						if(par == null || (isLabel && !lastWasLabel)) {
							par = addChildElement(tag, liName, null);
						} else {
							// The element joins the existing LI, so the recorded count shrinks
							Integer headingCount = headingLevels.get(tag);
							if(headingCount != null)
								headingLevels.put(tag, headingCount - 1);
						}
						StructureElements.move(child, par);
						lastWasLabel = isLabel;
					}
				}
			}
		}
		return errors;
	}
	
	private boolean checkHeadingLevel(PdfDictionary tag, Log log) {
		boolean error = false;
		// Only /H1 to /H9 carry a level; plain /H and other tags return -1 and neither count as
		// errors nor change lastHeadingLevel.
		int level = headingLevelOf(tag);
		if(level > 0) {
			// Example: after /H1, an /H3 is an error, while /H2 or a return to /H1 is not; the
			// level is stored either way, so an /H4 after that /H3 is accepted.
			error = (level > lastHeadingLevel + 1);
			if(error)
				log.warnNonRepeating("[Tagging] Illegal heading structure: Heading level jumps from " + lastHeadingLevel + " to " + level + ", which results in a tagging structure unsuitable for some screen readers." + ViewUtils.describeView(nodeByElement.get(tag)), "HeadingLevelSkippedInTagging");
			lastHeadingLevel = level;
		}
		return error;
	}
	
	private static int headingLevelOf(PdfObject tagName) {
		byte[] bytes = tagNameBytes(tagName);
		// Reads the single digit after /H: /H3 gives 3, and /H10 has four bytes and gives -1.
		if(bytes != null && bytes.length == 3 && bytes[0] == '/' && bytes[1] == 'H' && bytes[2] >= '0' && bytes[2] <= '9')
			return bytes[2] - '0';
		return -1;
	}
	
	private static boolean hasTagName(PdfObject pdfObject, byte[] expected) {
		return Arrays.equals(tagNameBytes(pdfObject), expected);
	}

	/**
	 * Returns the raw bytes of /S, slash included, or null when the object is not a dictionary or
	 * has no /S.
	 */
	private static byte[] tagNameBytes(PdfObject pdfObject) {
		if (pdfObject instanceof PdfDictionary) {
			PdfObject tagName = ((PdfDictionary) pdfObject).get(PdfName.S);
			if (tagName != null) {
				return tagName.getBytes();
			}
		}
		return null;
	}
	
	/**
	 * Writes the elements that the PDF library leaves (see StructureElements.writeMixedKids); after
	 * this the tagger cannot be used again.
	 */
	public void clearState() {
		// Once rootElement is null the tagger can no longer create elements; footnoteMap and the
		// other remaining state are left as they are.
		if (rootElement != null) {
			StructureElements.writeMixedKids(rootElement);
		}
		rootElement = null;
		context = null;
		resultsByNode = null;
		annotationsByNode = null;
		nodeByElement = null;
		headingLevels = null;
	}
	
	/**
	 * Holds one box's resolution: a structure element (with an optional inner /P as
	 * pairedElement), or an artifact tag name in text, or all nulls for a box that adds no element
	 * of its own.
	 */
	private static class TagResult {
		
		private final PdfStructureElement element;
		private final PdfStructureElement pairedElement;
		private final String text;
		
		public TagResult(PdfStructureElement el, PdfStructureElement pel, String t) {
			element = el;
			pairedElement = pel;
			text = t;
		}
		
		/**
		 * split selects the inner /P when one exists; findElement passes true for inline text, so
		 * that text is marked inside the /P.
		 */
		public PdfStructureElement getElement(boolean split) {
			return split && pairedElement != null ? pairedElement : element;
		}
		
		public String getText() {
			return text;
		}
		
		@Override
		public String toString() {
			return element != null ? element.get(PdfName.S) + "" : text;
		}
	}
	
	private TagResult resolveStructure(LayoutBox box, Graphics2D graphics) {
		TagResult result = null;
		if(box.getParent() != null) {
			// A box inherits its parent's artifact tag, so everything inside a Pagination or
			// Layout sequence stays an artifact; the parent is resolved first through getResult.
			result = resultOf(getResult(box.getParent(), graphics).getText());
			if(result.getText() != null)
				return result;
		}
		if(box.isViewRoot() || box.isViewport()) {
			result = new TagResult(rootElement, null, null);
		} else if(isPaginationNode(box)) {
			// /Pagination
			ComputedValue markTypeValue = box.getCssValue(CssProperty.RO_PDF_TAG_TYPE);
			String markType;
			if(!markTypeValue.isStringOrIdent() || markTypeValue.isIdentValue(CssKeyword.AUTO, CssKeyword.ARTIFACT))
				markType = null;
			else
				markType = cssValueToString(markTypeValue);
			if(TextUtils.isEmpty(markType) || markType.equalsIgnoreCase("auto") || markType.equalsIgnoreCase("artifact")) {
				result = resultOf("Pagination");
			} else {
				if(conformance.isPdfA1() && !knownTags.contains(markType))
					reportConformanceError("The tag \"" + markType + "\" is not legal in PDF/A-1a");
				result = createElements(box, markType, graphics);
			}
		} else {
			String tag = computeTagName(box, false);
			if(tag == null) {
				// No own element when the box is skipped, sits inside an element other than the
				// root, is anonymous with nothing tagged, or is an empty paragraph or untagged
				// text; otherwise an untagged box directly under /Document becomes /NonStruct.
				if(isSkippedNode(box) || findElement(box, graphics, box.isInlineText())!=rootElement || (box.isAnonymous() && !hasTaggedContent(box)) || (box.isParagraph() && !isParagraphWithContent(box)) || (box.isInlineText() && !hasTaggedRun((InlineTextBox) box))) {
					result = new TagResult(null, null, null);
				} else {
					tag = "NonStruct";
				}
			}
			if(tag != null) {
				// An empty tag means artifact, which becomes a Layout artifact sequence.
				if(tag.length() == 0)
					result = resultOf("Layout");
				else
					result = createElements(box, tag, graphics);
			}
		}
		return result;
	}
	
	/**
	 * 
	 * @param box
	 * @param parentalRole
	 *            compute <code>-ro-pdf-tag-type</code> as if the element were
	 *            parent of <code>box</code>, not as if it were child.
	 */
	private String computeTagName(LayoutBox box, boolean parentalRole) {
		// determineTag supplies the default tag, and the tag-type property may override it: one
		// value applies to every default, while a list holds pairs of default and target,
		// separated by commas, with an optional final fallback.
		String defaultTag = determineTag(box, parentalRole, false);
		String defaultTagStr = nullToNone(defaultTag);
		ComputedValue markTypeValue = box.getCssValue(CssProperty.RO_PDF_TAG_TYPE);
		if(markTypeValue == null) {
			return defaultTag;
		} else if (markTypeValue.isStringOrIdent()) {
			return resolveTagValue(markTypeValue, defaultTagStr, box, parentalRole);
		} else if (markTypeValue.isValueList()) {
			// Example with default "H1" and items P, Span, comma, Div: P does not match and its
			// target is skipped, the comma is passed over, and the loop ends; 4 items satisfy
			// (4-1)%3==0, so Div is resolved.
			for(int i = 0; i + 1 < markTypeValue.getItemCount(); i++) {
				ComputedValue valueA = markTypeValue.getItemAt(i);
				if (valueA.getOperator() == CssValueExt.OperatorType.COMMA) {
					// Skip separators
					continue;
				}
				if ((valueA.isStringOrIdent() && defaultTagStr.equals(cssValueToString(valueA))) || valueA.isIdent() && isTagAllowed(defaultTagStr, valueA.getIdentValue())) {
					return resolveTagValue(markTypeValue.getItemAt(i + 1), defaultTagStr, box, parentalRole);
				} else {
					i++;
				}
			}
			if ((markTypeValue.getItemCount() - 1) % 3 == 0) {
				// Delegate unrecognized default tag to last non-operator-value.
				return resolveTagValue(markTypeValue.getItemAt(markTypeValue.getItemCount() - 1), defaultTagStr, box, parentalRole);
			}
		}
		return defaultTag;
	}
	
	private String nullToNone(String tag) {
		// Turns null into "none" and "" into "artifact", so that keyword groups and list entries
		// can match them as words.
		return tag == null ? "none" : tag == "" ? "artifact" : tag;
	}
	
	/**
	 * 
	 * @param defaultTag e.g. "P", "none", "artifact"
	 * @param propertyContextType 
	 * @return {@code true} if {@code defaultTag} belongs to the group of tags named by {@code propertyContextType}
	 */
	private boolean isTagAllowed(String defaultTag, CssKeyword propertyContextType) {
		if(propertyContextType == null)
			return false;
		switch (propertyContextType) {
		case SIMPLE:
			switch (defaultTag) {
			case "Div":
			case "P":
			case "Span":
			case "NonStruct":
			case "artifact":
			case "none":
				return true;
			default:
				return false;
			}
		case SIMPLE_BLOCK:
			switch (defaultTag) {
			case "Div":
			case "P":
			case "NonStruct":
			case "artifact":
			case "none":
				return true;
			default:
				return false;
			}
		case SIMPLE_BLOCK_STRICT:
			switch (defaultTag) {
			case "Div":
			case "NonStruct":
			case "artifact":
			case "none":
				return true;
			default:
				return false;
			}
		case SIMPLE_INLINE:
			switch (defaultTag) {
			case "Span":
			case "NonStruct":
			case "artifact":
			case "none":
				return true;
			default:
				return false;
			}
		case TABLE_STRUCT:
			switch (defaultTag) {
			case "Table":
			case "TBody":
			case "THead":
			case "TFoot":
			case "TR":
			case "TD":
			case "TH":
			case "Caption":
				return true;
			default:
				return false;
			}
		case LIST_STRUCT:
			switch (defaultTag) {
			case "L":
			case "LI":
			case "Lbl":
			case "LBody":
				return true;
			default:
				return false;
			}
		default:
			return false;
		}
	}
	
	/**
	 * A group keyword keeps the default tag if it belongs to the group. Otherwise SIMPLE and
	 * SIMPLE_BLOCK retry with determineTag's parent-tag path and then fall back to Span, P or Div.
	 * Strict and inline groups force Div or Span, the table and list groups give none, and any
	 * other keyword gives its tag name.
	 */
	private String mapTagForType(CssKeyword propertyContextType, String default1, LayoutBox box, boolean parentalRole) {
		switch (propertyContextType) {
		case SIMPLE:
			switch (default1) {
			case "Div":
			case "P":
			case "Span":
			case "NonStruct":
			case "artifact":
			case "none":
				return default1;
			default:
				String default2 = nullToNone(determineTag(box, parentalRole, true));
				switch (default2) {
				case "Div":
				case "P":
				case "Span":
				case "NonStruct":
				case "artifact":
				case "none":
					return default2;
				default:
					return defaultTag(box, true);
				}
			}
		case SIMPLE_BLOCK:
			switch (default1) {
			case "Div":
			case "P":
			case "NonStruct":
			case "artifact":
			case "none":
				return default1;
			default:
				String default2 = nullToNone(determineTag(box, parentalRole, true));
				switch (default2) {
				case "Div":
				case "P":
				case "NonStruct":
				case "artifact":
				case "none":
					return default2;
				default:
					return defaultTag(box, false);
				}
			}
		case SIMPLE_BLOCK_STRICT:
			switch (default1) {
			case "Div":
			case "NonStruct":
			case "artifact":
			case "none":
				return default1;
			default:
				return "Div";
			}
		case SIMPLE_INLINE:
			switch (default1) {
			case "Span":
			case "NonStruct":
			case "artifact":
			case "none":
				return default1;
			default:
				return "Span";
			}
		case TABLE_STRUCT:
			switch (default1) {
			case "Table":
			case "TBody":
			case "THead":
			case "TFoot":
			case "TR":
			case "TD":
			case "TH":
			case "Caption":
				return default1;
			default:
				return "none";
			}
		case LIST_STRUCT:
			switch (default1) {
			case "L":
			case "LI":
			case "Lbl":
			case "LBody":
				return default1;
			default:
				return "none";
			}
		default:
			return enumToTag(propertyContextType);
		}
	}
	

	
	/**
	 * 
	 * @param markTypeValue computed {@code -ro-pdf-tag-type} value
	 * @param defaultTag
	 * @param box
	 * @param parentalRole as if box were a parent of the element for which we collect the tag
	 */
	private String resolveTagValue(ComputedValue markTypeValue, String defaultTag, LayoutBox box, boolean parentalRole) {
		String ret = defaultTag;
		// auto or an empty result keeps the default, so writing auto is the same as not setting
		// the property.
		if (markTypeValue.isStringOrIdent() && !markTypeValue.isIdentValue(CssKeyword.AUTO)) {
			if (markTypeValue.isIdent() && markTypeValue.getIdentValue() != null) {
				ret = mapTagForType(markTypeValue.getIdentValue(), defaultTag, box, parentalRole);
			} else {
				ret = markTypeValue.getStringValue();
			}
			if (TextUtils.isEmpty(ret) || ret.equalsIgnoreCase("auto")) {
				ret = defaultTag;
			}
		}
		// The words artifact and none become "" and null, the encodings that callers use for
		// artifact and no element.
		if (ret.equalsIgnoreCase("artifact")) {
			ret = "";
		} else if (ret.equalsIgnoreCase("none")) {
			ret = null;
		} else if(conformance.isPdfA1() && !knownTags.contains(ret)) {
			// Under PDF/A-1 table sections are dropped silently (their rows attach to the table),
			// while any other unknown tag is reported and still returned.
			if(ret.equals("TBody") || ret.equals("THead") || ret.equals("TFoot")) {
				ret = null;
			} else {
				reportConformanceError("The tag \"" + ret + "\" is not legal in PDF/A-1");
			}
		} 
		return ret;
	}
	
	/**
	 * The first matching branch decides the tag. "" means artifact, and null means the box adds no
	 * element. parentTag is the fallback path from mapTagForType; it skips the list, table and
	 * marker branches and ends in defaultTag.
	 */
	private String determineTag(LayoutBox box, boolean parentalRole, boolean parentTag) {
		String markRole = null;
		if(!isSkippedNode(box) && (parentalRole || !box.isWrappedTable())) {
			// Decorative and generated-artifact boxes are artifacts even if they hold text.
			if(box.isDecorative() || box.isGeneratedArtifact()) {
				markRole = "";
			} else if(box.isFootnote()) {
				markRole = "Note";
			} else if(box.isTableWrapper() && box.getFirstTwin().getTableContainer() != null) {
				// A table wrapper takes the tag its table container would have as a parent, so the
				// wrapper and not the inner table carries /Table.
				markRole = computeTagName(box.getFirstTwin().getTableContainer(), true);
			} else if(box.isReplacedElement()) {
				ReplacedElement e = box.getReplacedElement();
				if (e instanceof FormElement) {
					return "Form";
				} else if (box.getNode() != null && box.getNode().getNodeName() != null && box.getNode().getNodeName().toLowerCase().indexOf("math") > -1){
					return "Formula";
				} else if (TextUtils.isEmpty(altText(box))) {
					String msg = "replaced element";
					if (e instanceof ImageReplacedElement) {
						msg ="image";
					} else if(e instanceof EmbeddedSvgReplacedElement) {
						msg = "SVG";
					} else if (e instanceof CanvasReplacedElement) {
						msg = "canvas";
					} else if(e instanceof BarcodeReplacedElement || e instanceof QrCodeElement || e instanceof BarcodeElement) {
						msg = "barcode";
					}
					box.getLayoutContext().getLog().warn("[Tagging] Missing alternative text for " + msg + ", tagging as artifact." + ViewUtils.describeView(box));
					return "";
				} else {
					return "Figure";
				}
			} else if(box.isInline()) {
				markRole = null;
			} else if((box.isListLabel() && !box.getParent().isListLabel()) || (box.isNoteLabel() && !box.getParent().isNoteLabel())) {
				markRole = parentTag ? "" : "Lbl";
			} else if(!parentTag && box.isMarkerRoot()) {
				// A marker root is a label only inside an /LI; elsewhere its marker is an
				// artifact.
				if("LI".equals(computeTagName(box.getParent(), false))) {
					markRole = "Lbl";
				} else {
					markRole = "";
				}
			} else if(!parentTag && box.getListMarker() != null) {
				markRole = "LI";
			} else if(!parentTag && box.getChildCount() > 0 && box.getFirstChild().getListMarker()!=null) {
				markRole = "L";
			} else if(!parentTag && box.isSpacer()) {
				markRole = "";
			} else if(!parentTag && box.isTable()) {
				markRole = "Table";
			} else if(!parentTag && box.isTableRow()) {
				markRole = "TR";
			} else if(!parentTag && box.isTableCell()) {
				// A cell is TH when its row is in a header group, or when HTML attributes are
				// enabled and the box has the name th.
				if(((TableCell2)box).getRow().isHeaderGroup() || hasHtmlAttribute(box, "th")) {
					markRole = "TH";
				} else {
					markRole = "TD";
				}
			} else if(!parentTag && box.getParent().isTableWrapper() && !box.isWrappedTable()) {
				markRole = "Caption";
			} else if(!parentTag && box.isTableRowGroup2() && ((RowGroupBox)box).isHeaderGroup()) {
				// Only the header group found from the table grid's first twin gets /THead (null
				// under PDF/A-1); any other header group box is tagged as an artifact.
				RowGroupBox header = ((TableBox)((RowGroupBox) box).getTableGrid().getFirstTwin()).findRowAcrossSections(true, false);
				while(header != null && !header.isHeaderGroup())
					header = header.getPreviousSiblingGroup();
				if(header == box) 
					if(conformance.isPdfA1()) 
						markRole = null;
					else
						markRole = "THead";
				else
					markRole = ""; 
			} else if(!parentTag && box.isTableRowGroup2() && ((RowGroupBox) box).isFooterGroup()) {
				// Same rule for footers, searched from the last twin: only that footer group
				// becomes /TFoot, and every other footer group box is an artifact.
				RowGroupBox footer = ((TableBox)((RowGroupBox) box).getTableGrid().getLastTwin()).findRowAcrossSections(false, false);
				while(footer != null && !footer.isFooterGroup())
					footer = footer.getNextSiblingGroup();
				if(footer == box)
					if(conformance.isPdfA1())
						markRole = null;
					else
						markRole = "TFoot";
				else
					markRole = "";
			} else if(!parentTag && box.isTableRowGroup2()) {
				if(conformance.isPdfA1())
					markRole = null;
				else
					markRole = "TBody";
			} else {
				// Links take precedence over paragraphs and inline text
				ComputedValue linkValue = box.getCssValue(CssProperty.RO_LINK);
				if (CssValues.isNotNone(linkValue) && !TextUtils.isEmpty(linkValue.getCssText())) {
					markRole = "Link";
				} else if(box.isParagraph()) {
					// An anonymous paragraph that shouldSkipInline drops, or one with no tagged
					// run, gets no /P, and its text joins the enclosing element.
					if (shouldSkipInline(box)) {
						markRole = null;
					} else if (!isParagraphWithContent(box)) {
						markRole = null;
				    } else {
						markRole = "P";
				    }
				} else if(box.isInlineText()) {
					if (box.getElement() != null || !TextUtils.isEmpty(actualTextOf(box, true))) {
						if (!hasTaggedRun((InlineTextBox) box)) {
							markRole = null;
						} else {
							markRole = "Span";
						}
					} else {
						markRole = null;
					}
				} else if(box.isBlock() || box.isFlexContainer() || box.isGridContainer() || box.isBlockContainer() || box.isPositioned() || box.isFootnote()) {
					if (!hasTaggedContent(box)) {
						markRole = null;
					} else {
						markRole = "Div";
					}
				} else if(parentTag) {
					markRole = defaultTag(box, true);
				} else{
					markRole = null;
				}
			}
		} else {
			markRole = null;
		}
		return markRole;
	}

	private String defaultTag(LayoutBox box, boolean inline) {
		// Example: inline text with inline true gives Span, a paragraph gives P, and anything else
		// gives Div.
		return inline && box.isInlineText() ? "Span" : box.isParagraph() ? "P" : "Div";
	}

	private boolean isSkippedNode(LayoutBox box) {
		// Pure layout containers (page boxes, content areas, columns, regions, flow roots,
		// anonymous wrappers, the body) never get an element; their content attaches to the
		// nearest tagged ancestor.
		return box.isElementFlag() || hasHtmlAttribute(box, "body") || box.isBodyElement() || box.isPageBox() || box.isPageContentArea() || box.isColumn() || box.isRegion() || box.isFlowRoot() || box.isAnonymousWrapper();
	}
	
	private boolean hasTaggableContent(LayoutBox box) {
		// A box counts as taggable when its tag type is not one of skippedTypes, or when it
		// carries an expanded form, alt text or actual text.
		return !box.getCssValue(CssProperty.RO_PDF_TAG_TYPE).isIdentValue(skippedTypes) || !TextUtils.isEmpty(resolveCssString(CssProperty.RO_PDF_TAG_EXPANDED, box, null)) || !TextUtils.isEmpty(altText(box)) || !TextUtils.isEmpty(actualText(box));
	}
	
	private boolean shouldSkipInline(LayoutBox box) {
		// Applies to an anonymous paragraph that is the only tagged content of its parent,
		// possibly after a leading line break. It is dropped inside an inline container, under an
		// untagged ancestor, or when the first tagged ancestor is a container tag, which avoids a
		// /P directly inside /P, /TD and the like.
		if(box.isAnonymousParagraph() && nextTaggedSibling(box) == null) {
			LayoutBox prev = previousTaggedSibling(box);
			if(prev == null || (prev.isLineBreak() && previousTaggedSibling(prev) == null)) {
				if (box.getParent().isInlineContainer()) {
					return true;
				} else {
					for (LayoutBox parent = box.getParent(); parent != null; parent = parent.getParent()) {
						String tag = computeTagName(parent, false);
						// An untagged ancestor
						if (tag == null)
							return true;
						// or the first tagged ancestor decides
						if (!tag.isEmpty())
							return containerTags.contains(tag);
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Memoized per page in taggedCache, because determineTag and resolveStructure call this
	 * repeatedly for the same boxes.
	 */
	private boolean hasTaggedContent(LayoutBox box) {
		if (box == null) {
			return false;
		}
		Boolean result = taggedCache.get(box);
		if (result != null) {
			return result;
		} else {
			result = computeTaggedContent(box);
			taggedCache.put(box, result);
			return result;
		}
	}

	private boolean computeTaggedContent(LayoutBox box) {
		if (hasTaggableContent(box)) {
			return true;
		} else if(box.isParagraph()) {
			return isParagraphWithContent(box);
		} else if(box.hasLines()) {
			// Boxes with lines are tagged if any child of the twin chain, starting at the first
			// twin, has tagged content; boxes of any other kind count as tagged.
			for (LayoutBox line = box.getFirstTwin(); line != null; line = line.getPrevTwin()) {
				for(LayoutBox kid = line.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
					if (hasTaggedContent(kid)) {
						return true;
					}
				}
			}
			return false;
		} else {
			return true;
		}
	}

	private boolean isParagraphWithContent(LayoutBox box) {
		if(box != null && box.isParagraph()) {
			if (hasTaggableContent(box)) {
				return true;
			} else {
				// Walks every line box and every leaf box in it; one leaf with a tagged run makes
				// the paragraph worth a /P.
				for (LayoutBox line = box.getFirstTwin(); line != null; line = line.getPrevTwin()) {
					for (LineBox lineBox = line.getInlineFormattingData().getFirstBox(); lineBox != null; lineBox = lineBox.getNextLine()) {
						for (com.dallator.xml.core.view.inline.LayoutBox leaf = lineBox.getFirstBox(); leaf != null; leaf = leaf.getNextBox()) {
							if (hasTaggedRun(leaf)) {
								return true;
							}
						}
					}
				}
				return false;
			}
		} else {
			return false;
		}
	}
	
	private boolean hasTaggedRun(com.dallator.xml.core.view.inline.LayoutBox leaf) {
		if (leaf == null) {
			return false;
		} else {
			// A leaf counts when its owner is a text box or is taggable; a replaced element also
			// needs alt text, which matches determineTag tagging it as an artifact otherwise.
			if(!leaf.getOwner().isTextBox() && !hasTaggableContent(leaf.getOwner())) {
				return false;
			} else {
				if(leaf.getOwner().isReplacedElement() && TextUtils.isEmpty(altText(leaf.getOwner()))) {
					return false;
				} else {
					return true;
				}
			}
		}
	}

	private String cssValueToString(ComputedValue markTypeValue) {
		if (markTypeValue.isIdent() && markTypeValue.getIdentValue() != null) {
			return enumToTag(markTypeValue.getIdentValue());
		} else {
			return markTypeValue.getStringValue();
		}
	}

	private String enumToTag(CssKeyword val) {
		// Standard names come from tagNames; other keywords use their own toString, for example
		// when a keyword outside the table is used as a target.
		String tag = tagNames.get(val);
		return tag != null ? tag : val.toString();
	}

	private TagResult resultOf(String tag) {
		return new TagResult(null, null, tag);
	}

	private PdfStructureElement findElement(LayoutBox box, Graphics2D graphics, boolean getPaired) {
		LayoutBox boxX = box.getFirstTwin();
		// Returns the nearest element from the box upward, resolving parents on demand; the climb
		// ends at the latest at the view root, whose result is the /Document root.
		PdfStructureElement element = resultsByNode.containsKey(boxX) ? getResult(boxX, graphics).getElement(getPaired) : null;
		while(element == null)
			element = getResult(boxX = boxX.getParent(), graphics).getElement(getPaired);
		return element;
	}

	private TagResult getResult(LayoutBox box, Graphics2D graphics) {
		// Keyed by first twin, so later fragments reuse the first fragment's result;
		// resolveStructure resolves parents before children through its own getResult call.
		LayoutBox boxCopy = box.getFirstTwin();
		TagResult result;
		if(!resultsByNode.containsKey(boxCopy)) {
			result = resolveStructure(boxCopy, graphics);
			resultsByNode.put(boxCopy, result);
		} else {
			result = resultsByNode.get(boxCopy);
		}
		return result;
	}
	
	/**
	 * Creates the element under the enclosing element, sets its language, ID, alt, actual text and
	 * attributes, and records footnote pairs for paintOverlay to move.
	 */
	private TagResult createElements(LayoutBox box, String tag, Graphics2D graphics) {
		if(tag == null)
			return new TagResult(null, null, null);
		PdfStructureElement element = findElement(box, graphics, box.isInlineText());
		// A /TBody of a table with no header row is skipped when the table has no body rows
		// either; if its group holds header cells, a /THead is added to the enclosing element
		// ahead of it.
		if (tag.equals("TBody") && box.isTableRowGroup2() && ((RowGroupBox) box).getTableGrid().getHeaderFirstRow() == null) {
			if (((RowGroupBox) box).getTableGrid().getBodyFirstRow() == null) {
				return new TagResult(null, null, null);
			} else if (((RowGroupBox) box).hasHeaderCells()) {
				addChildElement(element,  new PdfName("THead"), box);
			}
		}
		PdfName displayType = null;
		if(tag.equals("Figure")) {
			// For linked figures, the /Link is created first and the /Figure becomes its child,
			// with Inline placement. A replaced element's link is its getAltText(), as in
			// HyperlinkAnnotator.
			if((box.getReplacedElement() instanceof  BaseReplacedElement && !TextUtils.isEmpty(((BaseReplacedElement) box.getReplacedElement()).getAltText())) || !TextUtils.isEmpty(box.getLayoutContext().getModel().getLinkUri(box.getElement()))) {
				// Linked figures are placed inside a /Link element
				element = createElements(box, "Link", graphics).getElement(false);
				displayType = inlineName;
			} else if(box.isReplacedElement() && box.getParent().isParagraph() && !containerTags.contains(element.getAsName(PdfName.S).toString().substring(1))) {
				boolean blockVisible = false;
				// Looks for any other inline text among the paragraph's tagged children; a figure
				// alone on its line gets Block placement, and one that shares it with text gets
				// none.
				for(LayoutBox paragraph = findFirstChild(box.getParent().getFirstTwin()); paragraph != null && !blockVisible; paragraph = (paragraph == box || !paragraph.isInlineText() ? nextTaggedSibling(paragraph) : paragraph))
					if(paragraph != box && paragraph.isInlineText())
						blockVisible = true;
				if(!blockVisible)
					displayType = blockName;
				else
					displayType = null;
			}
		}
		// We might have to move the footnote content over to the anchor.
		LayoutBox footnote = box.getFootnoteAnchor();
		// The footnote pair may come from an anchor box, from a footnote float's anchor, or from a
		// box in the footnote area; each pair is keyed by the anchor's first twin.
		if(footnote == null && box.isFootnote()) {
			footnote = ((PageFloat)box).getAnchor();
		}
		if(footnote == null && box.getParent().isFootnoteArea()) {
			footnote = box.getFootnoteBodyContent();
		}
		if(footnote != null)
			footnoteMap.put(footnote.getFirstTwin(), box.getFirstTwin());
		PdfStructureElement pElement = null;
		element = addChildElement(element, new PdfName(tag), box);
		if(box.isParagraph() && !containerTags.contains(tag) && !listTags.contains(tag)) {
			// Content consisting only of inline text gets an additional /P
			LayoutBox sib = findFirstChild(box.getFirstTwin());
			if(sib != null) {
				boolean inlineOnly;
				do {
					// The loop stops at the first child that is not inline content; inlineOnly
					// stays true only if every tagged child is inline text, glyphs, a replaced
					// element or an inline block.
					inlineOnly = sib.isInlineText() && (sib.isTextContent() || sib.hasGlyphs() || sib.isReplacedElement() || sib.isInlineBlock());
					sib = nextTaggedSibling(sib);
				} while(sib != null && inlineOnly);
				if(inlineOnly) {
					pElement = addChildElement(element, new PdfName("P"), box);
					setAttributeValue(pElement, layoutName, placementName, blockName, true);
				}
			}
		} 
		setLanguageFrom(element, box);
		setElementId(element, box);
		setAltText(element, box);
		setActualText(element, box);
		addLayoutAttributes(element, box, graphics);
		addListAttributes(element, box);
		addFormAttributes(element, box);
		addTableAttributes(element, box);
		setExpandedTag(element, box);
		if(displayType != null)
			setAttributeValue(element, layoutName, placementName, displayType, true);
		return new TagResult(element, pElement, null);
	}
	
	private PdfStructureElement addChildElement(PdfStructureElement parent, PdfName name, LayoutBox mapTo) {
		PdfStructureElement newParent = newChildElement(parent, name);
		// Maps the last kid in parent's /K to mapTo; with a null box nothing is mapped.
		mapObjectToNode(parent, mapTo);
		return newParent;
	}
	
	private PdfStructureElement newChildElement(PdfStructureElement parent, PdfName name) {
		PdfStructureElement tag = new PdfStructureElement(parent, name);
		tag.put(PdfName.TYPE, structElemName);
		return tag;
	}
	
	private void mapObjectToNode(PdfStructureElement parent, LayoutBox node) {
		if(node == null)
			return;
		PdfObject value = parent.get(PdfName.K);
		
		if(value == null) {
			// Nothing to map yet
		} else {
			// For paragraphs the first tagged child that is not a text run supplies the page
			// position used for sorting, when there is one.
			if(node.isParagraph()) {
				LayoutBox firstBox = findFirstChild(node);
				while(firstBox != null && firstBox.isTextRun())
					firstBox = nextTaggedSibling(firstBox);
				// Use the first child that is not a text run, if any
				if(firstBox != null)
					node = firstBox;
			}
			// Marker roots are not mapped, so list labels keep no sort position of their own.
			if (!node.isMarkerRoot()) {
				if (value.isArray()) {
					value = ((PdfArray) value).getPdfObject(((PdfArray) value).size() - 1);
				}
				nodeByElement.put(value, node);
			}
		}
	}

	private void setExpandedTag(PdfStructureElement element, LayoutBox box) {
		setStringEntry(element, PdfName.E, resolveCssString(CssProperty.RO_PDF_TAG_EXPANDED, box, null));
	}
	
	private void addLayoutAttributes(PdfStructureElement tag, LayoutBox node, Graphics2D graphics) {
		PdfDictionary dict = new PdfDictionary();
		setBBox(dict, node, false, graphics);
		setColumnAttributes(dict, node);
		setPlacement(dict, node);
		setTextDecoration(dict, node);
		// The /A entry gets a Layout dictionary only if at least one attribute was set, so
		// elements without geometry get no empty dictionary.
		if(dict.size() > 0) {
			dict.put(PdfName.O, layoutName);
			StructureElements.addToArray(tag, PdfName.A, dict);
		}
	}
	
	private void addListAttributes(PdfStructureElement tag, LayoutBox node) {
		if(!hasTagName(tag, listBytes)) 
			return;
		PdfDictionary dict = new PdfDictionary();
		setListNumbering(dict, node);
		if(dict.size() > 0) {
			dict.put(PdfName.O, listName);
			StructureElements.addToArray(tag, PdfName.A, dict);
		}
	}

	private void addFormAttributes(PdfStructureElement tag, LayoutBox node) {
		// Only /Form elements that are not real form fields get PrintField attributes; real fields
		// are described by their widget annotations.
		if(!TextUtils.toNonNullString(tag.get(PdfName.S)).equals("/Form")) {
			return;
		} else if (node.getReplacedElement() instanceof FormElement) {
			if (FormFieldBuilder.isFormField(node, false)) {
				return;
			}
		}
		Element n = node.getElementOrParent();
		if (n == null) {
			return;
		}
		PdfDictionary dict = new PdfDictionary();
		// The role defaults to text field (tv); the form property can select checkbox, radio
		// button or push button, and checkbox and radio button also get a checked state, off by
		// default.
		PdfName type = textFieldName;
		ComputedValue style = CssValues.computedStyleOf(n, node.getLayoutContext().getStyledDocument(), CssProperty.RO_PDF_TAG_FORM);
		if (style != null) {
			if (style.isIdentValue(CssKeyword.TEXT)) {
				type = textFieldName;
			} else if (style.isIdentValue(CssKeyword.CHECKBOX)) {
				type = checkboxName;
			} else if (style.isIdentValue(CssKeyword.RADIOBUTTON)) {
				type = radioName;
			} else if (style.isIdentValue(CssKeyword.BUTTON)) {
				type = pushButtonName;
			}
		}
		dict.put(roleName, type);
		if (type == checkboxName || type == radioName) {
			PdfName value = offName;
			style = CssValues.computedStyleOf(n, node.getLayoutContext().getStyledDocument(), CssProperty.RO_PDF_TAG_FORM_CHECKED);
			if (style != null) {
				if (style.isIdentValue(CssKeyword.OFF)) {
					value = offName;
				} else if (style.isIdentValue(CssKeyword.ON)) {
					value = onName;
				} else if (style.isIdentValue(CssKeyword.NEUTRAL)) {
					value = neutralName;
				}
			}
			dict.put(checkedName, value);
		}
		setStringEntry(dict, descName, formName(node));
		dict.put(PdfName.O, printFieldName);
		StructureElements.addToArray(tag, PdfName.A, dict);
	}

	private String formName(LayoutBox node) {
		// The form-name property wins; auto falls back to the box's accessible name, whitespace
		// normalized, which may be empty.
		return resolveCssString(CssProperty.RO_PDF_TAG_FORM_NAME, node, () -> {
			return TextUtils.normalizeWhitespace(AccessibleNames.resolveNameOrDefault(node, "")).trim();
		});
	}

	private void addTableAttributes(PdfStructureElement tag, LayoutBox node) {
		PdfDictionary dict = new PdfDictionary();
		if(node.isTableCell() && (hasTagName(tag, tdBytes) || hasTagName(tag, thBytes)))
			setTableCellAttributes(dict, (TableCell2)node, hasTagName(tag, thBytes));
		if(node.isTableWrapper() && hasTagName(tag, tableBytes)) {
			// Summary sources, in order: the summary property, the accessible value, then a
			// caption found next to the wrapper, taken from its text info, its own content or its
			// text-run children concatenated.
			String summary = resolveCssString(CssProperty.RO_PDF_TAG_TABLE_SUMMARY, node, () -> {
				String sum = AccessibleNames.resolveValueOf(node, "", true, true, false);
				if(TextUtils.isEmpty(sum)) {
					LayoutBox tableRow = null;
					if(node.hasCaption()) {
						tableRow = node.getFirstTwin().findWrapperSibling(true);
						if(tableRow == null)
							tableRow = node.getLastTwin().findWrapperSibling(false);
					}
					if(tableRow != null) {
						TextSequence seq = tableRow.getStyleInfo();
						if(seq != null)
							sum = seq.toString();
						if(TextUtils.isEmpty(sum)) {
							if(tableRow.isTextRun() && tableRow.hasContent()) {
								sum = tableRow.getContent().getStringValue();
							}
							if (TextUtils.isEmpty(sum)) {
								tableRow = tableRow.getFirstChild();
								sum = "";
								while (tableRow != null) {
									if (tableRow.isTextRun() && tableRow.hasContent())
										sum += tableRow.getContent().getStringValue();
									tableRow = tableRow.getNextSibling();
								}
							}
						}
					}
				}
				return TextUtils.toNonNullString(sum).trim();
			});
			// An empty summary (but not null, which means none) falls back to the text of a
			// preceding tagged sibling whose element is a numbered heading.
			if (summary != null && summary.isEmpty() && (node.isTable() || node.isTableWrapper())) {
				// Use a preceding heading as table summary
				LayoutBox caption = previousTaggedSibling(node);
				if (caption != null) {
					TagResult captionTag = resultsByNode.get(caption);
					if (captionTag != null && headingLevelOf(captionTag.getElement(false)) > 0) {
						TextSequence seq = caption.getStyleInfo();
						if(!TextUtils.isEmpty(seq))
							summary = seq.toString().trim();
					}
				}
			}
			setStringEntry(dict, new PdfName("Summary"), summary);
		}
		if(dict.size() > 0) {
			dict.put(PdfName.O, tableName);
			StructureElements.addToArray(tag, PdfName.A, dict);
		}
	}
	
	private void setLanguage(PdfDictionary entry, String language) {
		setStringEntry(entry, PdfName.LANG, language);
	}

	/**
	 * /Lang is written only where it differs from the nearest ancestor with a language. Example: a
	 * "de" box under an "en" document gets /Lang de, while a "de" box nested inside it gets none.
	 */
	private void setLanguageFrom(PdfDictionary tag, LayoutBox node) {
		LayoutBox parent = node.getFirstTwin();
		String lang = parent.getLanguage();
		if (lang != null) {
			do {
				parent = parent.getParent();
			} while (languageOf(parent) == null && parent != null);
			if (!lang.equals(languageOf(parent))) {
				setLanguage(tag, lang);
			}
		}
	}

	/**
	 * Above the view root or viewport the document default applies; otherwise the /Lang written on
	 * the ancestor's element is returned, or null if it has none.
	 */
	private String languageOf(LayoutBox parent) {
		if (parent == null || parent.isViewRoot() || parent.isViewport()) {
			return defaultLanguage;
		} else {
			TagResult result = resultsByNode.get(parent.getFirstTwin());
			if (result != null) {
				PdfStructureElement element = result.getElement(false);
				if (element != null) {
					PdfObject lang = element.get(PdfName.LANG);
					if (lang != null) {
						return lang.toString();
					}
				}
			}
		}

		return null;
	}

	private void setElementId(PdfStructureElement tag, LayoutBox node) {
		// The HTML id is used only when HTML attributes are enabled; otherwise htmlAttribute
		// returns "" and no /ID is set.
		String id = htmlAttribute(node, "id");
		if(!TextUtils.isEmpty(id))
			StructureElements.setId(tag, id);
	}
	
	private String altText(LayoutBox node) {
		// The alt property wins; auto falls back to the -ro-alt-text string, and for replaced
		// elements to the accessible name with that string as default.
		String alt = resolveCssString(CssProperty.RO_PDF_TAG_ALT, node, () -> {
			ComputedValue propAlt = node.getCssValue(CssProperty.RO_ALT_TEXT);
			String altText = propAlt.isString() ? TextUtils.normalizeWhitespace(propAlt.getStringValue()).trim() : "";
			if (node.isReplacedElement()) {
				altText = AccessibleNames.resolveNameOrDefault(node, altText);
			}
			return altText;
		});
		// For replaced elements an empty result falls back to the element's own alt text; a none
		// value (null) does not.
		if (alt != null && alt.isEmpty() && node.isReplacedElement()) {
			alt = ((BaseReplacedElement) node.getReplacedElement()).getAltText();
		}
		return alt;
	}
	
	private void setAltText(PdfDictionary tag, LayoutBox node) {
		setStringEntry(tag, PdfName.ALT, altText(node));
	}
	
	private String actualText(LayoutBox box) {
		return actualTextOf(box, false);
	}	
	
	/*
	 * Generate /ActualText for inline and text level items.
	 */
	private String actualTextOf(LayoutBox box, boolean parentalRole) {
            // Without the actual-text property, inline text drawn in a symbol font gets its
            // character text as /ActualText; split text is joined from all fragments once any
            // fragment uses a symbol font. parentalRole skips the property.
            String actualText = parentalRole ? null : resolveCssString(CssProperty.RO_PDF_TAG_ACTUAL_TEXT, box, null);
            if(TextUtils.isEmpty(actualText) && box.isInlineText() && !box.isReplacedElement()) {
                    boolean usesSymbol = false;
                    InlineTextBox text = (InlineTextBox) box;
                    if(text.isLineSplitted()) {
			for(AbstractLayoutBox frag = text.getFirstFragment(); !usesSymbol && frag != null; frag = frag.getNextFragment()) {
				RenderableFont font = frag.getLocale() != null ? frag.getLocale() : box.getTextMetricsOrCreate().getFont();
				usesSymbol = font != null && font.isSymbolFont();
			}
			if(usesSymbol) {
				StringBuilder aText = new StringBuilder(64);
				for(AbstractLayoutBox frag = text.getFirstFragment(); frag != null; frag = frag.getNextFragment())
					aText.append(frag.getText());
				actualText = aText.toString();
			}
                    } else {
                            RenderableFont font = text.getLocale() != null ? text.getLocale() : box.getTextMetricsOrCreate().getFont();
                            usesSymbol = font != null && font.isSymbolFont();
                            if(usesSymbol)
                                    actualText = text.getText();
                    }
            }
            return actualText;
	}
	
	private void setActualText(PdfDictionary tag, LayoutBox node) {
		// Trailing whitespace is kept here, unlike other string entries, so the actual text keeps
		// the text's own spacing.
		setStringEntryRaw(tag, PdfName.ACTUALTEXT, actualText(node), true);
	}
	
	private void setBBox(PdfDictionary tag, LayoutBox node, boolean includeMargin, Graphics2D graphics) {
		// Elements use the border box and skip hidden boxes; artifacts use the margin box. A zero,
		// negative or NaN width or height writes no /BBox.
		if(!includeMargin && node.isHidden())
			return;
		Rectangle2D rect = includeMargin ? node.getMarginBounds() : node.getBorderBounds();
		if(rect == null || !(rect.getWidth() > 0) || !(rect.getHeight() > 0))
			return;
		rect = PdfPaintUtils.getPageTransform((PdfGraphics2D)graphics).createTransformedShape(rect).getBounds2D();
		// After the page transform the box is stored as minX, maxY, maxX, minY.
		tag.put(PdfName.BBOX, new PdfArray(new float[] {(float)rect.getMinX(), (float)rect.getMaxY(), (float)rect.getMaxX(), (float)rect.getMinY() }));
	}
	
	private void setColumnAttributes(PdfDictionary tag, LayoutBox node) {
		if(node.isMultiColumn()) {
			MultiColumnFormatter formatter = (MultiColumnFormatter) node.getLayoutNode();
			tag.put(columnCountName, new PdfNumber(formatter.getColumnCount()));
			// The formatter's width and gap are converted from pixels to points; the count is
			// written as is.
			tag.put(columnWidthsName, toPoints(formatter.getColumnWidth()));
			tag.put(columnGapName, toPoints(formatter.getColumnGap()));
		}
	}
	
	/**
	 * A left float in a left-to-right parent gets Start and in a right-to-left parent gets End; a
	 * right float is the reverse.
	 */
	private void setPlacement(PdfDictionary tag, LayoutBox node) {
		if(node.isInlineText() || node.isInline())
			tag.put(placementName, inlineName);
		else if(node.isFootnote())
			tag.put(placementName, beforeName);
		else if(node.isFloat() && (((FloatBox) node).isLeft(false) || ((FloatBox) node).isRight(false)))
			tag.put(placementName, ((FloatBox) node).isLeft(false) == node.getParent().isLeftToRight() ? startName : endName);
		else if(node.isBlock() && node.isInFlow())
			tag.put(placementName, blockName);
	}
	
	private void setTextDecoration(PdfDictionary tag, LayoutBox node) {
		if(!node.hasTextDecoration())
			return;
		FontResolver resolver = node.getTextMetricsOrCreate();
		PdfName type = null;
		// Only the box that defines a decoration writes it, checked in the order line-through,
		// overline, underline, so descendants painted with the same decoration add no attribute.
		if(resolver.hasLineThroughElement() && resolver.getLineThroughElement() == node) {
			type = lineThroughName;
		} else if(resolver.hasOverlineElement() && resolver.getOverlineElement() == node) {
			type = overlineName;
		} else if(resolver.hasUnderlineElement() && resolver.getUnderlineElement() == node) {
			type = underlineName;
		}
		if (type == null)
			return;
		tag.put(textDecorationTypeName, type);
		Color textColor = node.getTextDecorationColor();
		// The color may be unknown before layout, so the box is laid out once and asked again.
		if (textColor == null) {
			node.layout();
			textColor = node.getTextDecorationColor();
		}
		if(textColor != null)
			tag.put(textDecorationColorName, new PdfArray(new float[] {textColor.getRed() / 255f, textColor.getGreen() / 255f, textColor.getBlue() / 255f}));
		float textDecorationWidth = node.getTextDecorationThickness();
		// A negative thickness means none was given, so the font's strikethrough or underline
		// thickness is used, in pixels and then converted to points.
		if(textDecorationWidth < 0) {
			LineMetrics lm = resolver.getFont().getLineMetrics("", node.getLayoutContext().getFontRenderContext());
			textDecorationWidth = type == lineThroughName ? lm.getStrikethroughThickness() : lm.getUnderlineThickness();
		}
		if(textDecorationWidth >= 0)
			tag.put(textDecorationThicknessName, toPoints(textDecorationWidth));
	}
	
	private void setTableCellAttributes(PdfDictionary tag, TableCell2 node, boolean isHeader) {
		String headers = htmlAttribute(node, "headers");
		if (!TextUtils.isEmpty(headers)) {
			// The headers attribute is split on single spaces, and each ID becomes a UTF-16 string
			// in the /Headers array.
			String[] headerTmp = headers.split(" ");
			ArrayList<PdfObject> idList = new ArrayList<>();
			for (int i=0; i<headerTmp.length; i++) {
				idList.add(new PdfString(headerTmp[i], "UnicodeBig"));
			}
			tag.put(headersName, new PdfArray(idList));
		}
		CssKeyword scope = node.getIdentValue2(CssProperty.RO_PDF_TAG_HEADER_CELL_SCOPE);
		if (scope == CssKeyword.ROW) {
			tag.put(scopeName, rowName);
		} else if (scope == CssKeyword.COLUMN || node.getRow().isHeaderGroup() || node.getRow().isFooterGroup()) {
			tag.put(scopeName, columnName);
		} else if (isHeader) {
			int countTD = 0;
			int countTH = 0;
			int span = node.getBox().getChildCount();
			TableCell2 cellOfRow = node.getBox().getFirstCell();
			// Counts TH and TD cells in the row and stops once the rest of the row cannot change
			// the majority. Example: TH, TD, TD, TD stops after three cells with 1 TH and 2 TD, so
			// the scope is Row.
			while (cellOfRow != null && countTH <= countTD + span && countTD < countTH + span) {
				if ("TH".equalsIgnoreCase(computeTagName(cellOfRow, false))) {
					countTH++;
				} else {
					countTD++;
				}
				span--;
				cellOfRow = cellOfRow.getNextCell();
			}
			tag.put(scopeName, countTH > countTD ? columnName : rowName);
		}
		int colSpan = node.getColumnSpan();
		if(colSpan > 1)
			tag.put(colSpanName, new PdfNumber(colSpan));
		int rowSpan = node.getRowSpan();
		if(rowSpan > 1)
			tag.put(rowSpanName, new PdfNumber(rowSpan));
	}
	
	private void setListNumbering(PdfDictionary tag, LayoutBox node) {
		// Only a box whose first child carries a list marker is numbered; a missing
		// list-style-type or any unlisted value gives Decimal, and Greek and Armenian map to the
		// alpha types.
		if(node.getChildCount() > 0 && node.getFirstChild().getListMarker()!=null) {
			String type = "None";
			CssKeyword numbering = node.getIdentValue2(CssProperty.LIST_STYLE_TYPE);
			if (numbering != null) {
				switch (numbering) {
				case DISC:
					type = "Disc";
					break;
				case CIRCLE:
					type = "Circle";
					break;
				case SQUARE:
					type = "Square";
					break;
				case UPPER_ROMAN:
					type = "UpperRoman";
					break;
				case LOWER_ROMAN:
					type = "LowerRoman";
					break;
				case UPPER_LATIN:
				case UPPER_GREEK:
				case UPPER_ARMENIAN:
					type = "UpperAlpha";
					break;
				case LOWER_LATIN:
				case LOWER_GREEK:
				case LOWER_ARMENIAN:
					type = "LowerAlpha";
					break;
				default:
					type = "Decimal";
					break;
				}
			} else {
				type = "Decimal";
			}
			tag.put(listNumberingName, new PdfName(type));
		}
	}
	
	private void reportError(Throwable e) {
		// The exception becomes the layout's terminating exception; a non-conformance error is
		// wrapped with its message.
		if (e instanceof PDFreactorPDFConformanceException) {
			context.setTerminatingException((PDFreactorPDFConformanceException) e);
		} else {
			context.setTerminatingException(new PDFreactorPDFConformanceException(e.getMessage()));
		}
	}
	
	private void reportConformanceError(String message) {
		reportError(new PDFreactorPDFConformanceException(message));
	}

	@Override
	public Painter.PaintScope getScope() {
		return Painter.PaintScope.NONE;
	}

	/**
	 * Creates the element tagged {@code tag} for box and, if {@code afterLink}
	 * is set, opens its marked content. Nothing happens for non-PDF graphics or
	 * inside an artifact.
	 * 
	 * @return whether marked content has been opened
	 */
	@Override
	public boolean tryPaintElement(String tag, LayoutBox box, boolean beforeLink, boolean afterLink, Graphics2D graphics) {
		if (!(graphics instanceof PdfGraphics2D) || markedDepth > 0)
			return false;
		LayoutBox boxCopy = box.getFirstTwin();
		// The element is created even when no marked content is opened, and it is keyed by first
		// twin like getResult's results.
		TagResult result = createElements(boxCopy, tag, graphics);
		// Replace an existing result only if beforeLink is set
		if(beforeLink || !resultsByNode.containsKey(boxCopy))
			resultsByNode.put(boxCopy, result);
		if(afterLink) {
			// Marked content is opened for the inner /P when one exists, so inline content marked
			// here lies inside it.
			PdfStructureElement element = result.getElement(true);
			beginMarkedContent(element, graphics, boxCopy);
			return true;
		}
		return false;
	}
	
	private void beginMarkedContent(PdfStructureElement element, Graphics2D graphics, LayoutBox node) {
		StructureElements.beginMarkedContent(((PdfGraphics2D)graphics).getContentByte(), element);
		// Maps the element's last kid, normally the marked-content reference just added, to the
		// box.
		mapObjectToNode(element, node);
	}

	/**
	 * Moves the results stored for the boxes returned by
	 * {@link #collectNodes(LayoutBox)} over to the corresponding boxes of
	 * newBox and drops the results of discarded boxes.
	 */
	public void remapElements(LayoutBox newBox, List<LayoutBox> clonedBoxes) {
		// clonedBoxes must follow collectNodes' order: the parent chain first, then the owner
		// chain; each entry is paired with the box at the same step of newBox's chains.
		Iterator<LayoutBox> itClones = clonedBoxes.iterator();
		if(!itClones.hasNext())
			return;
		LayoutBox parent = newBox;
		while(itClones.hasNext() && parent != null) {
			TagResult res = resultsByNode.remove(itClones.next());
			if(res != null)
				resultsByNode.put(parent.getFirstTwin(), res);
			parent = parent.getParent();
		}
		parent = newBox;
		while(itClones.hasNext() && parent != null) {
			TagResult res = resultsByNode.remove(itClones.next());
			if(res != null)
				resultsByNode.put(parent.getFirstTwin(), res);
			parent = parent.getOwnerBox();
		}
		// Drop the results of discarded boxes
		for (Iterator<LayoutBox> itResult = resultsByNode.keySet().iterator(); itResult.hasNext(); ) {
			if(itResult.next().isDiscarded()) {
				itResult.remove();
			}
		}
	}
	
	/**
	 * Opens the marked content of the element enclosing box.
	 */
	@Override
	public void paintElement(LayoutBox box, Graphics2D graphics) {
		if (!(graphics instanceof PdfGraphics2D))
			return;
		// Remembered so endMarkedSectionOf can reopen this element's marked content after an
		// artifact sequence ends.
		currentNode = box;
		PdfStructureElement element = findElement(box, graphics, true);
		beginMarkedContent(element, graphics, box);
	}

	/**
	 * Opens an /Artifact marked-content sequence of type tag.
	 * 
	 * @param box
	 *            may be null
	 */
	@Override
	public void paintContent(String tag, LayoutBox box, Graphics2D graphics) {
		if (!(graphics instanceof PdfGraphics2D))
			return;
		// An open element sequence is ended without clearing currentNode, so it can be reopened
		// when the artifact ends.
		if(currentNode!=null) 
			endMarkedSectionOf(graphics, true);
		try {
			// Under PDF/A-1 a Background artifact is written as a Layout artifact.
			if(conformance.isPdfA1() && tag.equals("Background")) 
                tag="Layout";
			final PdfDictionary propertyList = new PdfDictionary(new PdfName(tag));
			if (box != null) {
				// A margin box type such as "top-left-corner" gives Attached [/Top /Left] with
				// subtype Header; "bottom-center" gives Attached [/Bottom] with subtype Footer.
				if (box.isPageMarginBox() && tag.equals("Pagination")) {
					String type = ((PageMarginBox) box).getTypeName();
					if (!TextUtils.isEmpty(type)) {
						String[] typeParts = type.split("-");
						PdfArray array = new PdfArray();
						array.add(toPdfName(typeParts[0]));
						if (typeParts.length > 2 && typeParts[2].equalsIgnoreCase("corner")) {
							array.add(toPdfName(typeParts[1]));
						}
						propertyList.put(attachedName, array);
						if (typeParts[0].equalsIgnoreCase("top")) {
							propertyList.put(PdfName.SUBTYPE, new PdfName("Header"));
						} else if (typeParts[0].equalsIgnoreCase("bottom")) {
							propertyList.put(PdfName.SUBTYPE, new PdfName("Footer"));
						}
					}
				}
				setBBox(propertyList, box, true, graphics);
			}
			// Raising the depth here stops tryPaintElement from opening element content inside the
			// artifact until endMarkedSectionOf lowers it.
			markedDepth++;
			((PdfGraphics2D)graphics).getContentByte().beginMarkedContentSequence(artifactName, propertyList, true);
		} catch (PdfXConformanceException e) {
			reportError(e);
		}
	}
	
	private static final PdfName toPdfName(String str) {
		if (TextUtils.isEmpty(str))
			return null;
		// Capitalizes the first letter and lowercases the rest: "TOP" becomes /Top; an empty part
		// gives null.
		return new PdfName(str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase());
	}
	
	@Override
	public void paintPage(Graphics2D graphics) {
		endMarkedSectionOf(graphics, false);
	}
	
	/**
	 * even=true only ends the sequence. Otherwise, ending an artifact lowers the depth and reopens
	 * currentNode's element, while ending element content outside any artifact forgets
	 * currentNode.
	 */
	private void endMarkedSectionOf(Graphics2D graphics, boolean even) {
		if (!(graphics instanceof PdfGraphics2D)) {
			return;
		}
		((PdfGraphics2D)graphics).getContentByte().endMarkedContentSequence();
		if(!even) {
			if (markedDepth > 0) {
				markedDepth--;
				if (currentNode != null) {
					paintElement(currentNode, graphics);
				}
				
			} else {
				currentNode = null;
			}
		}
	}

	@Override
	public void onAnnotationAdded(LayoutBox node, PdfAnnotation annotation) {
		// Annotations wait here until paintOverlay for the same box attaches them to its structure
		// element.
		LinkedList<PdfAnnotation> list = annotationsByNode.get(node);
		if(list==null)
			annotationsByNode.put(node, list=new LinkedList<PdfAnnotation>());
		list.add(annotation);
	}
	
	/**
	 * Whether the structure element enclosing box is an
	 * <code>/LI</code> element.
	 */
	@Override
	public boolean shouldPaint(LayoutBox box, Graphics2D graphics) {
		PdfStructureElement element = findElement(box, graphics, box.isInlineText());
		return element != null && hasTagName(element, listItemBytes);
	}
	
	private boolean isPaginationNode(LayoutBox box) {
		return (box.isPageMarginBox() && box.hasMarginContent()) || box.isRunningElement();
	}
	
	private boolean isPaginationOrGenerated(LayoutBox box) {
		return isPaginationNode(box) || box.isDecorative() || box.isGeneratedArtifact() || box.isSpacer();
	}
	
	/**
	 * A box is skipped as an artifact if its tag type is artifact, or if it is auto and the box is
	 * pagination, decorative, generated or a spacer.
	 */
	private boolean isArtifactNode(LayoutBox box) {
		ComputedValue markTypeValue = box.getCssValue(CssProperty.RO_PDF_TAG_TYPE);
		return markTypeValue.isIdentValue(CssKeyword.ARTIFACT) || (markTypeValue.isIdentValue(CssKeyword.AUTO) && isPaginationOrGenerated(box));
	}
	
	private boolean hasHtmlAttribute(LayoutBox box, String name) {
		return htmlAttributesEnabled && box.hasTagName(name);
	}
	
	private String htmlAttribute(LayoutBox box, String name) {
		// Returns "" when HTML attributes are disabled or the box has no element, so callers only
		// have to test for empty.
		return htmlAttributesEnabled && box.getElement() != null ? box.getElement().getAttribute(name) : "";
	}
	
	/**
	 * Lists first twins along the parent chain, then along the owner chain; remapElements relies
	 * on this order.
	 */
	public List<LayoutBox> collectNodes(LayoutBox keppTo) {
		List<LayoutBox> nodes = new LinkedList<LayoutBox>();
		LayoutBox parent = keppTo;
		while(parent != null) {
			nodes.add(parent.getFirstTwin());
			parent = parent.getParent();
		}
		parent = keppTo;
		while(parent != null) {
			nodes.add(parent.getFirstTwin());
			parent = parent.getOwnerBox();
		}
		return nodes;
	}

	private LayoutBox findFirstChild(LayoutBox parent) {
		return findNeighbor(parent, null, true);
	}

	private LayoutBox nextTaggedSibling(LayoutBox box) {
		return findTaggedNeighbor(box, true);
	}
	
	private LayoutBox previousTaggedSibling(LayoutBox box) {
		return findTaggedNeighbor(box, false);
	}

	/**
	 * Skips artifact siblings first; if none is left, continues with the first non-artifact edge
	 * child of the parent's adjacent containers.
	 */
	private LayoutBox findTaggedNeighbor(LayoutBox node, boolean forwards) {
		LayoutBox articleSibling = node.getSibling(forwards);
		while(articleSibling != null && isArtifactNode(articleSibling))
			articleSibling = articleSibling.getSibling(forwards);
		return articleSibling != null ? articleSibling : 
			findNeighbor(node.getParent().getAdjacentContainer(forwards), node, forwards);
	}
	
	private LayoutBox findNeighbor(LayoutBox parent, LayoutBox node, boolean forwards) {
		// Excludes the starting box by first twin, so another fragment of the same box is not
		// returned as its own neighbor.
		LayoutBox tag = node != null ? node.getFirstTwin() : null;
		for(; parent != null; parent = parent.getAdjacentContainer(forwards)) {
			for(LayoutBox scanner = parent.getEdgeChild(forwards); scanner != null; scanner = scanner.getSibling(forwards)) {
				if(scanner.getFirstTwin() != tag && !isArtifactNode(scanner))
					return scanner;
			}
		}
		return null;
	}
	
	private String resolveCssString(CssProperty markType, LayoutBox node, Supplier<String> autoStringProvider) {
		ComputedValue markTypeValue = CssValues.computedStyleOf(node.getElementOrParent(), node.getLayoutContext().getStyledDocument(), markType);
		// auto gives the provider's text or "", none gives null, and any other value is read as
		// comma-separated alternatives.
		if (!CssValues.isNotAuto(markTypeValue)) {
			return autoStringProvider == null ? "" : autoStringProvider.get();
		} else if (CssValues.isNotNone(markTypeValue)) {
			StringBuilder ret = new StringBuilder();
			for (int i = 0; i < markTypeValue.getItemCount(); i++) {
				ComputedValue value = markTypeValue.getItemAt(i);
				if (value.getOperator() == CssValueExt.OperatorType.COMMA) {
					// The first alternative with non-blank text wins. Example: aria-name, "Image"
					// with an empty accessible name resets at the comma and returns "Image". The
					// last alternative is returned even if it is blank.
					if(ret.toString().trim().length() > 0) {
						return ret.toString();
					}
					if(ret.length() > 0) {
						ret.setLength(0);
					}
					continue;
				}
				CssKeyword keyword = value.getIdentValue();
				if(keyword == CssKeyword.AUTO) {
					if(autoStringProvider != null)
						ret.append(autoStringProvider.get());
				} else if (keyword == CssKeyword.ARIA_NAME) {
					ret.append(AccessibleNames.resolveValueOf(node, "", false, true, false));
				} else if (keyword == CssKeyword.ARIA_DESCRIPTION) {
					ret.append(AccessibleNames.resolveValueOf(node, "", true, false, false));
				} else {
					ret.append(value.isString() ? value.getStringValue() : value.getCssText());
				}
			}
			return TextUtils.normalizeWhitespace(ret.toString()).trim();
		} else {
			return null;
		}
	}
	
	private boolean setStringEntry(PdfDictionary tag, PdfName key, String value) {
		return setStringEntryRaw(tag, key, value, false);
	}
	
	/**
	 * Empty values, and blank values unless trailing whitespace is allowed, write nothing and
	 * return false, which callers such as paintOverlay use to try a fallback. Strings are stored
	 * as UTF-16 (UnicodeBig).
	 */
	private boolean setStringEntryRaw(PdfDictionary tag, PdfName key, String value, boolean allowTrailingWhitespace) {
		if(TextUtils.isEmpty(value))
			return false;
		if(!allowTrailingWhitespace) {
			value = value.trim();
			if(value.isEmpty())
				return false;
		}
		tag.put(key, new PdfString(value, "UnicodeBig"));
		return true;
	}
	
	/**
	 * /A may hold one dictionary or an array of them; the first dictionary whose /O equals owner
	 * is returned.
	 */
	private static PdfDictionary findAttributeDict(PdfDictionary tag, PdfName owner) {
		PdfObject attributes = tag.get(PdfName.A);
		if (attributes == null) {
			return null;
		} else if(attributes.isDictionary()) {
			if(owner.equals(((PdfDictionary)attributes).get(PdfName.O))) {
				return (PdfDictionary) attributes;
			}
		} else if (attributes.isArray()) {
			for(PdfObject obj : (List<PdfObject>) ((PdfArray) attributes).getArrayList()) {
				if (obj.isDictionary() && owner.equals(((PdfDictionary)obj).get(PdfName.O))) {
					return (PdfDictionary) obj;
				}
			}
		}
		return null;
	}
	
	/**
	 * Creates the owner's dictionary if it is missing. With overwrite false an existing value
	 * wins, which keeps an explicit Scope on a cell when fixTableStructure sets a default.
	 */
	private static void setAttributeValue(PdfStructureElement tag, PdfName owner, PdfName key, PdfObject value, boolean overwrite) {
		PdfDictionary dict = findAttributeDict(tag, owner);
		if (dict == null) {
			dict = new PdfDictionary();
			dict.put(PdfName.O, owner);
			StructureElements.addToArray(tag, PdfName.A, dict);
		}
		if (overwrite || !dict.contains(key)) {
			dict.put(key, value);
		}
	}
	
	private PdfNumber toPoints(double pixels) {
		// Converts CSS pixels at 96 per inch to points at 72 per inch: 96 px gives 72 pt and 12 px
		// gives 9 pt.
		return new PdfNumber(pixels * 72d / 96d);
	}
	
	public void setFormResolver(FormFieldBuilder resolver) {
		formResolver = resolver;
	}
}
