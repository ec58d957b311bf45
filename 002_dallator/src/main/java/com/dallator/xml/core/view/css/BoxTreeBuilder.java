/*
 * Turns DOM nodes into a tree of BoxView objects and tidies that tree once each box has its
 * children. attachRootBox creates a page or unbounded root and calls createBox on the document
 * element. createBox tries a region box, then a captioned box, then the default chain of replaced,
 * replaced-content and plain boxes, and buildChildren recurses through createBox for each child
 * node or named-flow entry. Boxes for nodes and pseudo rules are made by createBoxOfType, which
 * picks a class from resolveBoxType and applies computed style. finishBox then removes empty boxes
 * and wraps or collapses children according to the formatter type.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSMarginRuleImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.styles.properties.DisplayProperty;
import com.dallator.util.styles.properties.FloatProperty;
import com.dallator.util.styles.properties.ReplacedElementProperty;
import com.dallator.xml.core.CSSRenderer;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.view.changes.ChangeConfig;
import com.dallator.xml.core.view.changes.CoreChangeList;
import com.dallator.xml.core.view.changes.CoreChangeListStyleRange;
import com.dallator.xml.core.view.css.FirstLetterStyles.PseudoRule;
import com.dallator.xml.core.view.css.flow.FlowEntry;
import com.dallator.xml.core.view.css.flow.FlowManager;
import com.dallator.xml.core.view.css.fragmentation.PaginationToolkit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.dallator.w3c.css.sac.LexicalUnit;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds and attaches boxes for document nodes.
 */
public class BoxTreeBuilder {
	/**
	 * Margin box type codes tried as a group for the top edge by addMarginBoxes; if none of them
	 * has content, the single code 383 is tried instead.
	 */
	private static final short TOP_MARGIN_BOX_TYPES[] = { 384, 385, 386, 387, 388 };

	/**
	 * Margin box type codes tried as a group by addMarginBoxes, with no fallback code.
	 */
	private static final short LEFT_MARGIN_BOX_TYPES[] = { 389, 390, 391 };

	/**
	 * Margin box type codes tried as a group by addMarginBoxes, with no fallback code.
	 */
	private static final short RIGHT_MARGIN_BOX_TYPES[] = { 392, 393, 394 };

	/**
	 * Margin box type codes tried as a group by addMarginBoxes; if none of them has content, the
	 * single code 395 is tried instead.
	 */
	private static final short BOTTOM_MARGIN_BOX_TYPES[] = { 396, 397, 398, 399, 400 };

	/**
	 * Shared view root that supplies the styled document, the flow and running-element managers,
	 * the formatter factory, and the container that receives the root box.
	 */
	private final ViewRoot viewContext;

	/**
	 * Creates the builder for the given view root.
	 * 
	 * @param viewContext
	 *            The view root.
	 */
	public BoxTreeBuilder(ViewRoot viewContext) {
		super();

		this.viewContext = viewContext;
	}

	/**
	 * Creates the box for the specified node. Region boxes and captioned boxes
	 * are tried before the default box.
	 * 
	 * @param node
	 *            The node.
	 * @param parent
	 *            The parent box.
	 * @return The created box, or <code>null</code>.
	 */
	public BoxView createBox(Node node, BoxView parent) {
		// Only element, text and CDATA nodes get boxes, and a parent is required; other node kinds
		// and a null parent give null.
		if (isBoxGeneratingNode(node) && parent != null) {
			// A non-null region box means the node's style matched float code 380 and a box for
			// the FIRST_LETTER combination was made.
			BoxView regionBox = createRegionBox(node, parent);
			if (regionBox != null) {
				return regionBox;
			}
			/* 创建被标题包围的box */
			BoxView captionedBox = createCaptionedBox(node, parent);
			if (captionedBox != null) {
				return captionedBox;
			}
			/* 默认的box */
			return createDefaultBox(node, parent);
		}

		return null;
	}

	/**
	 * Creates the default box for the node, skipping region and captioned
	 * boxes.
	 * 
	 * @return The first top-level box.
	 */
	public BoxView createFallbackBox(Node node, BoxView parent) {
		// Uses the same node and parent checks as createBox but goes straight to the default
		// chain, so createRegionBox and createCaptionedBox are not tried for this node.
		if (isBoxGeneratingNode(node) && parent != null) {
			return createDefaultBox(node, parent);
		}

		return null;
	}

	/**
	 * Creates a full box hierarchy.
	 * 
	 * @return The first top-level box.
	 */
	private BoxView createDefaultBox(Node node, BoxView parent) {
		// Replaced elements are tried first and returned without buildChildren, so their DOM
		// children get no boxes here.
		BoxView replacedBox = createReplacedElementBox(node, parent);
		if (replacedBox != null) {
			return replacedBox;
		}
		// A table-internal replaced node gets a caption container and then builds its children
		// like a normal box.
		BoxView replacedContentBox = createReplacedContentBox(node, parent);
		if (replacedContentBox != null) {
			buildChildren(node, replacedContentBox);
			return replacedContentBox;
		}
		// Plain box from the node's own style with no pseudo combination; its formatter is created
		// at once because insertFormatter is true.
		BoxView matchedBox = createBoxOfType(parent, node, null, null, (short) 0, true);
		if (matchedBox != null) {
			buildChildren(node, matchedBox);
			return matchedBox;
		} else {
			// When resolveBoxType gives -1 or a flow-into name does not match, the node gets no
			// box, but its before and after rule boxes are still inserted into the parent in DOM
			// order.
			if (node != null) {
				appendDefaultRuleBoxes(node, parent);
			}

			return null;
		}
	}

	/**
	 * Makes a FIRST_LETTER box when the node's style matches float code 380 and fills it from the
	 * content property through generateContent, not from the node's DOM children.
	 */
	private BoxView createRegionBox(Node node, BoxView parent) {
		if (node != null && parent != null) {
			ComputedCSSStyleDeclaration style = viewContext.getCSSStyledDocument().getNodeStyle(node);
			if (FloatProperty.matchesFloat(style, (short) 380)) {
				BoxView regionBox = createBoxOfType(parent, node, FirstLetterStyles.FIRST_LETTER, null, (short) 0, true);
				if (regionBox != null) {
					generateContent(regionBox);
					return regionBox;
				}
			}
		}

		return null;
	}

	/**
	 * Creates a box that wraps the default box of the node between the edge
	 * and padding rule boxes.
	 * 
	 * @return The first top-level box.
	 */
	private BoxView createCaptionedBox(Node node, BoxView parent) {
		// Runs only when FirstLetterStyles.isFirstLetterNode holds; the wrapper uses the BEFORE
		// combination and is made without a formatter because its children are appended first.
		if (node != null && parent != null
				&& FirstLetterStyles.isFirstLetterNode(viewContext.getCSSStyledDocument(), node)) {
			BoxView captionedBox = createBoxOfType(parent, node, FirstLetterStyles.BEFORE, null, (short) 0, false);
			if (captionedBox != null) {
				// The node's default box is built with the wrapper as its parent; if no default
				// box results, the wrapper is dropped and null is returned.
				BoxView contentBox = createDefaultBox(node, captionedBox);
				if (contentBox != null) {
					// Children go in a fixed order: front edge, front padding, content, back
					// padding, back edge.
					appendRuleBoxes(node, captionedBox, FirstLetterStyles.FRONT_EDGE);
					appendRuleBoxes(node, captionedBox, FirstLetterStyles.FRONT_PADDING);
					captionedBox.appendChild(contentBox);
					appendRuleBoxes(node, captionedBox, FirstLetterStyles.BACK_PADDING);
					appendRuleBoxes(node, captionedBox, FirstLetterStyles.BACK_EDGE);
					// The formatter is created only after every child is in place, and finishBox
					// then tidies the wrapper.
					captionedBox.createFormatter();
					finishBox(captionedBox);

					return captionedBox;
				}
			}
		}

		return null;
	}

	/**
	 * Creates boxes for replaced elements, with a caption container where
	 * the node asks for one.
	 * 
	 * @param node
	 *            The node.
	 * @return The first top-level box.
	 */
	private BoxView createReplacedElementBox(Node node, BoxView parent) {
		if (node != null && parent != null) {
			ComputedCSSStyleDeclaration style = viewContext.getCSSStyledDocument().getNodeStyle(node);
			// Only nodes whose style yields a replaced element type are handled here; others
			// return null so createDefaultBox moves on to createReplacedContentBox.
			if (ReplacedElementProperty.getReplacedElementType(style) != null) {
				// With the -ro-display check true, a caption container (formatter override 1)
				// holds before content, a content box (override 2) styled by the replaced element
				// class, and after content.
				if (FirstLetterStyles.hasRoDisplay(viewContext.getCSSStyledDocument(), node, "-ro-display")) {
					ComputedCSSStyleDeclaration captionedStyle = parent.getComputedStyle()
							.getAnonymousCaptionContainerStyle(style, "-ro-replacedelement");
					BoxView captionedBox = createBoxOfType(parent, node, null, captionedStyle,
							(short) 1, true);
					if (captionedBox != null) {
						parent.appendChild(captionedBox);
						appendRuleBoxes(node, captionedBox, FirstLetterStyles.CONTENT_BEFORE);
						BoxView contentBox = createBoxOfType(captionedBox, node, null, captionedBox
								.getReplacedElementClass().getCaptionedContentStyle(), (short) 2,
								true);
						// A null content box, from a suppressed display or a non-matching
						// flow-into name, leaves the container with only its rule boxes.
						if (contentBox != null) {
							captionedBox.appendChild(contentBox);
						}
						appendRuleBoxes(node, captionedBox, FirstLetterStyles.CONTENT_AFTER);
						finishBox(captionedBox);
					}
					return captionedBox;
				} else {
					// Without that display the replaced element gets one box from its own style
					// with no override.
					return createBoxOfType(parent, node, null, null, (short) 0, true);
				}
			}
		}

		return null;
	}

	/* Replaced nodes whose display is table-internal get a caption container style */
	private BoxView createReplacedContentBox(Node node, BoxView parent) {
		if (node != null && parent != null) {
			ComputedCSSStyleDeclaration style = viewContext.getCSSStyledDocument().getNodeStyle(node);
			if (DisplayProperty.isTableInternalDisplay(style.getPropertyDeclarationSimple("-ro-display")
					.getNumericalStringValue())) {
				// The returned container has its formatter but no children yet; createDefaultBox
				// fills it through buildChildren.
				if (viewContext.getFormatterFactory().isReplacedNode(node)) {
					ComputedCSSStyleDeclaration captionedStyle = parent.getComputedStyle()
							.getAnonymousCaptionContainerStyle(style, "-ro-replacedelement");
					BoxView captionedBox = createBoxOfType(parent, node, null, captionedStyle,
							(short) 1, true);
					return captionedBox;
				}
			}
		}

		return null;
	}

	/**
	 * Invoked by creation methods to build sub-trees of boxes.
	 */
	private void buildChildren(Node node, BoxView box) {
		if (node != null && box != null) {
			// The formatter type decides whether DOM children are built: types 6, 15 and 4 get
			// only their before and after rule boxes.
			short flowType = box.getFormatterType();
			appendRuleBoxes(node, box, FirstLetterStyles.CONTENT_BEFORE);

			if (flowType != 6 && flowType != 15 && flowType != 4) {
				// A box with a flow-from name takes its children from that named flow instead of
				// from its own DOM children.
				String flowFromName = box.getFlowFromName();
				if (flowFromName != null) {
					// create flow children
					buildFlowRegion(flowFromName, node, box);
				} else {
					/** Regular children */
					Node childNode = node.getFirstChild();
					// Each child node goes through the full createBox chain with this box as
					// parent; null results, such as comment nodes, are skipped.
					while (childNode != null) {
						BoxView childBox = createBox(childNode, box);
						if (childBox != null) {
							box.appendChild(childBox);

						}
						childNode = childNode.getNextSibling();
					}
					// For formatter type 11, the children built so far are passed to
					// AnonymousBoxes.wrapRun from first to last child, and the returned box is
					// appended.
					if (flowType == 11 && box.hasChildren()) {
						box.appendChild(AnonymousBoxes.wrapRun(box, box.getFirstChild(), box.getLastChild()));
					}
				}
			}
			// After content comes after the children, and finishBox runs last so the wrapping
			// steps see the complete child list.
			appendRuleBoxes(node, box, FirstLetterStyles.CONTENT_AFTER);
			finishBox(box);
		}
	}

	/**
	 * Creates boxes for the content of the named flow.
	 */
	private void buildFlowRegion(String flowName, Node node, BoxView box) {
		FlowManager regionManager = viewContext.getRegionsManager();

		// Entries are built only when isFlowExhausted is true and this node is first in the flow,
		// so a flow's content goes into one FlowRegionBox; a null entry list builds nothing.
		if (regionManager.isFlowExhausted(flowName, node)) {
			List flow = regionManager.flowEntries(flowName);
			if (flow == null) {
				return;
			}

			if (regionManager.isFirstInFlow(flowName, node)) {
				FlowRegionBox regionFlowContentBox = new FlowRegionBox(viewContext, box.getPseudoElement());

				box.appendChild(regionFlowContentBox);
				regionFlowContentBox.applyComputedStyle();

				for (Iterator iterator = flow.iterator(); iterator.hasNext();) {
					FlowEntry flowEntry = (FlowEntry) iterator.next();
					// Content entries contribute their element's children, while other entries
					// contribute a box for the element itself.
					if (flowEntry.isContent()) {
						Node childNode = flowEntry.getElement().getFirstChild();
						while (childNode != null) {
							BoxView childBox = createBox(childNode, regionFlowContentBox);
							if (childBox != null) {
								regionFlowContentBox.appendChild(childBox);
							}

							childNode = childNode.getNextSibling();
						}
					} else {
						BoxView childBox = createBox(flowEntry.getElement(), regionFlowContentBox);
						if (childBox != null) {
							regionFlowContentBox.appendChild(childBox);
						}
					}
				}

				// The formatter is created after every entry is appended, then finishBox tidies
				// the flow box.
				regionFlowContentBox.createFormatter();
				finishBox(regionFlowContentBox);
			}
		}
	}

	/**
	 * Creates and attaches boxes for given style rules.
	 */
	private void appendRuleBoxes(Node node, BoxView parent, PseudoRule... rules) {
		// Rule boxes added here go at the end of the parent, so callers set their order by the
		// order of their calls.
		appendMatchingRuleBoxes(node, rules, parent, false);
	}

	/**
	 * Creates boxes for the before and after rules and inserts them in
	 * document order.
	 */
	private void appendDefaultRuleBoxes(Node node, BoxView parent) {
		// Used when the node itself produced no box; the before and after rule boxes are placed
		// with insertInDomOrder rather than appended.
		appendMatchingRuleBoxes(node, new PseudoRule[] { FirstLetterStyles.BEFORE_RULE,
				FirstLetterStyles.AFTER_RULE }, parent, true);
	}

	private void appendMatchingRuleBoxes(Node node, PseudoRule[] rules, BoxView parent, boolean isDefault) {
		for (int idx = 0; idx < rules.length; ++idx) {
			PseudoRule rule = rules[idx];
			// A rule gets a box only if its display matches and its rule style does not match
			// float code 380.
			if (rule.matchesDisplay(viewContext.getCSSStyledDocument(), node, "-ro-display")
					&& !FloatProperty.matchesFloat(rule.getRuleStyle(viewContext.getCSSStyledDocument(), node),
							(short) 380)) {
				// Rule boxes are made without a formatter because generateContent must add the
				// content children first; createFormatter follows.
				BoxView ruleBox = createBoxOfType(parent, node, rule.getCombination(), null, (short) 0, false);
				if (ruleBox != null) {
					if (isDefault) {
						parent.insertInDomOrder(ruleBox, isDefault);
					} else {
						parent.appendChild(ruleBox);
					}

					generateContent(ruleBox);
					ruleBox.createFormatter();
				}
			}
		}
	}

	/**
	 * Generates content for the specified box.
	 * 
	 * @param parentBox
	 *            The box.
	 */
	public void generateContent(BoxView parentBox) {
		if (parentBox != null) {
			// A page margin box tied to a running element shows that element's box, and its
			// content property is then ignored.
			if (parentBox.isPageMarginBox()) {
				Element runningElement = viewContext.getRunningElementManager().findRunningElement(
						(MarginTypeBox) parentBox);
				if (runningElement != null) {
					BoxView childBox = createBox(runningElement, parentBox);
					if (childBox != null) {
						parentBox.appendChild(childBox);
					}
					return;
				}
			}

			ComputedCSSStyleDeclaration style = parentBox.getComputedStyle();
			// When content holds identifier code 1, nothing is generated.
			if (style != null && !style.hasPropertyIdentifierValue("content", (short) 1)) {
				CSSValueImpl contentValue = style.getPropertyDeclarationSimple("content").getValue();
				CSSValueImpl[] contentValues = splitContentValues(contentValue);

				// A single value on an inline box is stored on the box itself; otherwise each
				// piece becomes its own InlineBoxView child, so a list of a string, a URI and a
				// string gives three children.
				if (contentValues.length == 1 && parentBox.isInline()) {
					// no splitting necessary
					parentBox.setContentValue(contentValue);
					parentBox.applyComputedStyle();
				} else {
					for (int i = 0; i < contentValues.length; i++) {
						appendContentValue(parentBox, contentValues[i]);
					}
				}
			}
		}
	}

	private void appendContentValue(BoxView parentBox, CSSValueImpl value) {
		// The child has no node and takes the parent's pseudo-element combination; its style is
		// applied after it is appended, and its formatter is created last.
		InlineBoxView contentBox = new InlineBoxView(null, viewContext, parentBox.getPseudoElement());
		contentBox.setContentValue(value);
		parentBox.appendChild(contentBox);
		contentBox.applyComputedStyle();
		contentBox.createFormatter();
	}

	/**
	 * Splits a content value list at URIs and leader() functions.
	 */
	private CSSValueImpl[] splitContentValues(CSSValueImpl value) {
		// 2: value list
		if (value.getCssValueType() == 2) {
			// contentNodes stays null until a URI or leader() is seen, so a list without them is
			// returned whole as one value.
			List contentNodes = null;
			StringBuffer textBuffer = new StringBuffer();
			LexicalUnit valueUnit = value.getFirstLexicalUnit();
			while (valueUnit != null) {
				// URIs and leader() functions become separate values; the text gathered before
				// them is flushed first as one string value.
				if ((valueUnit.getLexicalUnitType() == LexicalUnit.SAC_URI)
						|| ((valueUnit.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION) && valueUnit
								.getFunctionName().equalsIgnoreCase("leader"))) {
					if (contentNodes == null) {
						contentNodes = new ArrayList<Object>();
					}
					if (textBuffer.length() > 0) {
						contentNodes.add(new CSSValueImpl(textBuffer.toString()));
						textBuffer.setLength(0);
					}
					contentNodes.add(new CSSValueImpl(valueUnit, true));
				} else {
					((LexicalUnitImpl) valueUnit).appendString(textBuffer);
				}

				LexicalUnit prevUnit = valueUnit;
				valueUnit = valueUnit.getNextLexicalUnit();
				// A space goes between consecutive text units, but not next to commas, slashes,
				// URIs or leader(), and not after a slash; the units a, slash, b are therefore
				// joined with no spaces.
				if (valueUnit != null && valueUnit.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA
						&& valueUnit.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_SLASH
						&& valueUnit.getLexicalUnitType() != LexicalUnit.SAC_URI
						&& !((valueUnit.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION) && valueUnit
								.getFunctionName().equalsIgnoreCase("leader")) && prevUnit.getLexicalUnitType() != LexicalUnit.SAC_URI
						&& !((prevUnit.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION) && prevUnit
								.getFunctionName().equalsIgnoreCase("leader")) && prevUnit.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_SLASH) {
					textBuffer.append(" ");
				}
			}

			// Text after the last URI or leader() becomes the final value.
			if (contentNodes != null) {
				if (textBuffer.length() > 0) {
					contentNodes.add(new CSSValueImpl(textBuffer.toString()));
				}
				return (CSSValueImpl[]) (CSSValueImpl[]) contentNodes.toArray(new CSSValueImpl[contentNodes.size()]);
			}
		}

		// Non-list values and lists without URIs or leader() come back as a one-element array.
		return new CSSValueImpl[] { value };
	}

	/**
	 * Style comes from contentStyle or, when that is null, from the styled document for the node
	 * and combination; the box is given its parent link but is not attached, so callers append or
	 * insert it.
	 */
	private BoxView createBoxOfType(BoxView parent, Node node, PseudoClassCombination combination, ComputedCSSStyleDeclaration contentStyle,
			short overrideFormatterType, boolean insertFormatter) {
		if (node != null) {
			if (contentStyle == null) {
				contentStyle = viewContext.getCSSStyledDocument().getStyleFor(node, combination);
			}

			// Inside a page margin box holding a running element, the flow-into check is skipped
			// and resolveBoxType reads display instead of -ro-display.
			boolean insideLiteral = parent.isPageMarginBox()
					&& viewContext.getRunningElementManager().isRunningElement(parent);
			if (!insideLiteral) {
				// Test for valid 'flow-into' names
				FlowManager regionsManager = viewContext.getRegionsManager();
				String[] names = regionsManager.flowIntoNames(contentStyle);
				// An element that flows into a named flow gets a box only under a FlowRegionBox
				// with the same first flow name, as built by buildFlowRegion; anywhere else null
				// is returned.
				if (names != null && regionsManager.isElementFlow(names)) {
					FlowRegionBox contentBox = parent.getRegionFlowContentBox();
					if (contentBox == null || !names[0].equals(contentBox.getFlowName())) {
						return null;
					}
				}
			}

			BoxView box;
			// resolveBoxType gives 1 to 6 to pick the class below; -1 or any other value means no
			// box.
			switch (resolveBoxType(node, combination, contentStyle, overrideFormatterType, insideLiteral)) {
			case 1:
				box = new InlineBoxView(node, viewContext, combination);
				break;
			case 2:
				box = new BlockBox(node, viewContext, combination);
				break;
			case 3:
				box = new FloatBox(node, viewContext, combination);
				break;
			case 4:
				box = new TableRowGroupBox(node, viewContext, combination);
				break;
			case 5:
				box = new TableRowBoxView(node, viewContext, combination);
				break;
			case 6:
				box = new TableCellBox(node, viewContext, combination);
				break;
			default:
				return null;
			}

			box.setParentBox(parent);
			box.setFormatterOverride(overrideFormatterType);
			
			box.setComputedStyle(contentStyle);
			box.applyComputedStyle();
			// A false insertFormatter lets callers add children before the formatter is created.
			if (insertFormatter) {
				box.createFormatter();
			}

			return box;
		}

		return null;
	}

	/**
	 * Creates and attaches an anonymous box between two boxes.
	 * 
	 * @param parent
	 *            The parent box.
	 * @param firstChild
	 *            The first child, where we insert the anonymous box.
	 * @param lastChild
	 *            The last child that is moved to the anonymous box.
	 * @param combination
	 *            The pseudo class combination of the new box.
	 */
	public BoxView createAnonymousBox(Box parent, Box firstChild, Box lastChild, PseudoClassCombination combination) {
		// The class follows the parent, checked in this order: no formatter or a block container
		// gives a block; table-like parents give the next table level; multi-column gives a
		// ColumnBox; a region gives a block for DOM generated content, else a FlowRegionBox; all
		// others give an inline box.
		BoxView box;
		if (parent.isFormatterNull()) {
			box = new BlockBox(null, viewContext, combination);
		} else if (parent.isContentBlock()) {
			box = new BlockBox(null, viewContext, combination);
		} else if (parent.isTableBoxSemantic()) {
			box = new TableRowGroupBox(null, viewContext, combination);
		} else if (parent.isContentTableRows()) {
			box = new TableRowBoxView(null, viewContext,combination);
		} else if (parent.isContentTableCells()) {
			box = new TableCellBox(null, viewContext, combination);
		} else if (parent.isMultiColumnBoxSemantic()) {
			box = new ColumnBox(viewContext);
		} else if (parent.isRegionBoxSemantic()) {
			if (firstChild.isDOMGeneratedContent()) {
				box = new BlockBox(null, viewContext, combination);
			} else {
				box = new FlowRegionBox(viewContext, combination);
			}
		} else {
			box = new InlineBoxView(null, viewContext, combination);
		}

		// The box is inserted before firstChild and then takes over the run from firstChild to
		// lastChild, so both must be children of parent in that order.
		parent.insertBefore(box, firstChild);
		box.appendChildren(firstChild, lastChild);
		// Inside an anonymous caption container the new box gets formatter override 2, the same
		// override as the content box in createReplacedElementBox.
		if (((BoxView) parent).isAnonymousCaptionContainer()) {
			box.setFormatterOverride((short) 2);
		}

		box.applyComputedStyle();
		box.createFormatter();
		// Formatter first, then finishBox, so the new box's own children are tidied too.
		finishBox(box);
		return box;
	}

	/**
	 * 判断节点是否产生合适的盒子
	 */
	private boolean isBoxGeneratingNode(Node node) {
		if (node != null) {
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				return true;
			default:
				break;
			}
		}

		return false;
	}

	/**
	 * Returns the kind of box to create (see createBoxOfType), or -1 for none.
	 */
	private short resolveBoxType(Node node, PseudoClassCombination combination, ComputedCSSStyleDeclaration contentStyle,
			short overrideFormatterType, boolean insideLiteral) {
		// The numeric -ro-display code picks the kind; for example code 212 gives 1
		// (InlineBoxView) and code 222 gives 6 (TableCellBox).
		short displayType = contentStyle.getPropertyDeclarationSimple("-ro-display")
				.getNumericalStringValue();
		if (insideLiteral) {
			// page margin boxes need to use the real display value
			displayType = contentStyle.getPropertyDeclarationSimple("display")
					.getNumericalStringValue();
		}

		// Code 1 or a suppressed display means no box; this is checked before float, so a
		// suppressed float gets no box either.
		if (displayType == 1 || isDisplaySuppressed(node, combination, contentStyle)) {
			return -1;
		}

		// Any floated value overrides the display code and gives a FloatBox.
		if (contentStyle.getPropertyDeclarationSimple("float").getValue().isFloated()) {
			return 3;
		}

		switch (displayType) {
		case 210:
		case 211:
		case 214:
		case 223:
			return 2;
		case 212:
			return 1;
		case 216:
		case 217:
		case 219:
			return 4;
		case 218:
			return 5;
		case 220:
		case 221:
			return -1;
		case 222:
			return 6;
		default:
			// Unlisted codes give an inline box, except a node the factory reports as inline-block
			// under override 2, which gets a block box.
			if (overrideFormatterType == 2
					&& viewContext.getFormatterFactory().isInlineBlockNode(node)) {
				return 2;
			} else {
				return 1;
			}
		}
	}

	private boolean isDisplaySuppressed(Node node, PseudoClassCombination combination,
			ComputedCSSStyleDeclaration contentStyle) {
		// FIRST_LETTER and FIRST_LINE boxes need a first-letter style and a node float matching
		// 380; BEFORE is never suppressed; AFTER is kept for changed nodes; other combinations
		// need a first-letter style.
		if (combination != null) {
			if (combination.equals(FirstLetterStyles.FIRST_LETTER) || combination.equals(FirstLetterStyles.FIRST_LINE)) {
				return !FirstLetterStyles.hasFirstLetterStyle(contentStyle)
						|| !FloatProperty.matchesFloat(viewContext.getCSSStyledDocument().getNodeStyle(node),
								(short) 380);
			} else if (!combination.equals(FirstLetterStyles.BEFORE)) {
				if (combination.equals(FirstLetterStyles.AFTER) && hasChangedNode(node)) {
					return false;
				} else {
					return !FirstLetterStyles.hasFirstLetterStyle(contentStyle);
				}
			}
		} else {
			// Without a combination, only the white-space manager can suppress the node's box.
			if (viewContext.getWhiteSpaceManager().isWhiteSpaceSuppressed(node, "-ro-display")) {
				return true;
			}
		}

		return false;
	}

	private boolean hasChangedNode(Node node) {
		// Each link from renderer to change configuration may be null, and any null means the node
		// counts as unchanged.
		CSSRenderer renderer = viewContext.getCSSRenderer();
		if (renderer == null) {
			return false;
		}

		CoreChangeListStyleRange changeStyleRange = renderer.getChangesManager().currentRange();
		if (changeStyleRange == null) {
			return false;
		}

		CoreChangeList changeList = changeStyleRange.getChangeList();
		if (changeList == null) {
			return false;
		}

		ChangeConfig changeConfig = changeList.getChangeConfig();
		if (changeConfig == null) {
			return false;
		}

		return changeConfig.isChangedNode(node);
	}
	
	/**
	 * Checks whether the specified node creates a visual box.
	 * 
	 * @param node
	 *            The node.
	 * @param styleUpdate
	 *            The style information to be used.
	 * @return <code>true</code> if a box would be created, <code>false</code>
	 *         otherwise.
	 */
	public boolean isRenderedBox(Node node, ComputedStyleView styleUpdate) {
		// Same test with before and after rules counted.
		return isRenderedBoxWithRules(node, styleUpdate, true);
	}

	/**
	 * Checks whether the specified node creates a visual box.
	 * 
	 * @param node
	 *            The node.
	 * @param styleUpdate
	 *            The style information to be used.
	 * @param withRules
	 *            Incorporate style rules?
	 * @return <code>true</code> if a box would be created, <code>false</code>
	 *         otherwise.
	 */
	public boolean isRenderedBoxWithRules(Node node, ComputedStyleView styleUpdate, boolean withRules) {
		// Only elements are tested; text and other nodes give false even though createBox can make
		// boxes for text.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			PseudoClassCombination combination = null;
			ComputedCSSStyleDeclaration contentStyle = styleUpdate.getStyleFor(node, combination);
			short displayType = contentStyle.getPropertyDeclarationSimple("-ro-display")
					.getNumericalStringValue();
			// True when the element's own display gives a box, or, with withRules set, when a
			// before or after rule matches display; float and flow-into are not consulted here.
			if (displayType != 1 && !isDisplaySuppressed(node, combination, contentStyle)
					|| withRules
					&& (FirstLetterStyles.BEFORE_RULE.matchesDisplay(styleUpdate, node, "-ro-display") || FirstLetterStyles.AFTER_RULE
							.matchesDisplay(styleUpdate, node, "-ro-display"))) {
				return true;
			}
		}

		return false;
	}

	public void attachRootBox() {
		// The root is appended to the view before the document element's box is built; pending
		// boxes are then processed and the view's character sequence is invalidated.
		BoxView root = createRootBox();
		if (root != null) {
			viewContext.appendChild(root);

			Node rootNode = findDocumentElement();
			if (rootNode != null) {
				BoxView boxView = createBox(rootNode, root);
				if (boxView != null) {
					root.appendChild(boxView);
				}
			}
			viewContext.processPendingBoxes();
			viewContext.invalidateViewCharSequence();
		}
	}

	private BoxView createRootBox() {
		// Paged media gets a PageBox root, other media an UnboundedBoxView; each has its formatter
		// created before children arrive.
		if (viewContext.isPagedMedia()) {
			PageBox rootBox = new PageBox(viewContext);
			rootBox.createFormatter();
			return rootBox;
		} else {
			UnboundedBoxView rootBox = new UnboundedBoxView(viewContext);
			rootBox.createFormatter();
			return rootBox;
		}
	}

	private Node findDocumentElement() {
		// The view's node is cast to Document; a null node gives no document element and so no
		// content box.
		Document viewDocument = (Document) viewContext.getNode();
		if (viewDocument != null) {
			return viewDocument.getDocumentElement();
		} else {
			return null;
		}
	}

	public void addMarginBoxes(PageBox pageBox) {
		ComputedCSSStyleDeclaration pageRule = pageBox.getComputedStyle();
		// A page whose style is the default initial style gets no margin boxes; otherwise the
		// style is cast to the margin-aware declaration.
		if (pageRule != ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE) {
			ComputedCSSMarginOrDeclarationImpl marginRuleSet = (ComputedCSSMarginOrDeclarationImpl) pageRule;
			// sibling is read once, before any margin box is inserted, so every baseline-relevant
			// margin box goes before the page's original first child.
			Box sibling = pageBox.getFirstChild();
			// Only if none of the five top types has content is type 383 added; left and right
			// groups have no fallback.
			if (!addMarginBoxGroup(pageBox, marginRuleSet, TOP_MARGIN_BOX_TYPES, sibling)) {
				addMarginBox(pageBox, marginRuleSet, (short) 383, sibling);
			}
			addMarginBoxGroup(pageBox, marginRuleSet, LEFT_MARGIN_BOX_TYPES, sibling);
			addMarginBoxGroup(pageBox, marginRuleSet, RIGHT_MARGIN_BOX_TYPES, sibling);
			if (!addMarginBoxGroup(pageBox, marginRuleSet, BOTTOM_MARGIN_BOX_TYPES, sibling)) {
				addMarginBox(pageBox, marginRuleSet, (short) 395, sibling);
			}
			// Footnote and sidenote areas take margin values from the same rule set.
			pageBox.getFootnoteBox().applyMargins(marginRuleSet);
			pageBox.getSidenoteBox().applyMargins(marginRuleSet);

			// Type 452 is tried last, after every other margin box.
			addMarginBox(pageBox, marginRuleSet, (short) 452, sibling);
		}
	}

	private boolean addMarginBoxGroup(PageBox pageBox, ComputedCSSMarginOrDeclarationImpl marginRuleSet,
			short[] marginBoxTypes, Box sibling) {
		boolean added = false;
		// The |= operator keeps trying every type after one succeeds; the result is true if any
		// was added.
		for (int i = 0; i < marginBoxTypes.length; i++)
			added |= addMarginBox(pageBox, marginRuleSet, marginBoxTypes[i], sibling);
		return added;
	}

	private boolean addMarginBox(PageBox pageBox, ComputedCSSMarginOrDeclarationImpl marginRuleSet, short marginType,
			Box sibling) {
		// The type code is turned into a name to look up its margin rule.
		if (hasMarginContent((ComputedCSSMarginRuleImpl) marginRuleSet.getMarginRule(CSSMarginRuleImpl
				.getMarginTypeString(marginType)))) {
			MarginTypeBox marginBox = new MarginTypeBox(viewContext, marginType);
			// Baseline-relevant margin boxes go before sibling; the others get a null reference
			// for insertBefore.
			pageBox.insertBefore(marginBox, marginBox.isBaselineRelevant() ? sibling : null);
			marginBox.applyComputedStyle();
			// Style is applied before content is generated, and the formatter is created last.
			generateContent(marginBox);
			marginBox.createFormatter();

			return true;
		} else {
			return false;
		}
	}

	private boolean hasMarginContent(ComputedCSSMarginRuleImpl marginRule) {
		// A rule counts when it has a computed style and either content is not identifier code 1,
		// or both width and height are a length or percentage.
		if (marginRule != null) {
			CSSStyleDeclarationImpl style = marginRule.getComputedStyle();
			return style != null
					&& (!style.hasPropertyIdentifierValue("content", (short) 1) ||
					// test for margin box without content, but defined
					// dimension
							(style.getPropertyDeclarationSimple("width").getValue()
									.isLengthOrPercentage() && style.getPropertyDeclarationSimple(
									"height").getValue().isLengthOrPercentage()));
		}

		return false;
	}
	
	public final void finishBox(BoxView box) {
		// Generated-content boxes are left as they are unless they are DOM-generated outside a
		// pseudo-element.
		if (box.isGeneratedContent() && !box.isDOMGeneratedOutsidePseudoElement()) {
			return;
		}
		
		short formatterType = box.getFormatterType();
		
		PaginationToolkit pagination = box.getViewRoot().getPaginationToolkit();

		// A box with no children and no node is removed with its parent's formatter adjusted, as
		// is any box the pagination toolkit marks for removal.
		if (((!box.hasChildren() && box.getNode() == null)) || pagination.shouldRemoveBox(box, false)) {
			box.removeAndAdjustParentFormatter(true);
		} else {

			if (formatterType == 6 || formatterType == 15) {
				if (box.hasChildren()) {
					// boxes of these formatter types keep no children
					Box next;
					// next is read before detach, so the loop keeps its place after the sibling
					// links change; the formatter is then reset with changeFormatter(null).
					for (Box child = box.getFirstChild(); child != null; child = next) {
						next = child.getNextSibling();
						child.detach();
					}

					box.changeFormatter(null);
				}
			}
			// Table runs are wrapped before the type-specific steps below.
			fixTableChildren(box);

			// Boxes of types 5, 2, 3, 7, 8 and 9 that have no parent skip the steps below; other
			// types are processed even without a parent.
			if (box.getParent() != null || (formatterType != 5 && formatterType != 2 && formatterType != 3
					&& formatterType != 7 && formatterType != 8 && formatterType != 9)) {
				if (formatterType == 5 || formatterType == 7 || formatterType == 8 || formatterType == 9) {
					wrapAnonymousChildren(box);
				} else if (formatterType == 12) {
					wrapInlineRuns(box);
				} else if (formatterType == 2) {
					wrapBlockChildren(box);
				} else if (formatterType == 3) {
					collapseBlockChildren(box);
				} else if (formatterType == 10) {
					// A type 10 box is detached when no page box exists, or when the page has no
					// content root and this box is the last child.
					PageBox pageBox = box.getPageBox();

					if (pageBox == null || pageBox.getContentRoot() == null && box.isLastChild())
						box.detach();
				}
			}
		}
	}

	private void fixTableChildren(BoxView box) {
		// Inside a box that neither requires a table nor is one, each run of consecutive children
		// requiring a table goes to wrapRun; children A, R1, R2, B with R1 and R2 requiring one
		// give the single run R1 to R2.
		if (!box.requiresTable() && !box.isTableBoxSemantic()) {
			Box child = box.getFirstChild();
			while (child != null) {
				if (child.requiresTable()) {
					Box firstAnon = child;
					while (child.getNextSibling() != null && child.getNextSibling().requiresTable()) {
						child = child.getNextSibling();
					}

					child = AnonymousBoxes.wrapRun(box, firstAnon, child);
				} else {
					child = child.getNextSibling();
				}
			}
		}
	}

	private void wrapAnonymousChildren(BoxView box) {
		short formatterType = box.getFormatterType();
		Box child = box.getFirstChild();
		while (child != null) {
			// For type 5, the first captioned-content child outside an anonymous caption container
			// is unwrapped: its children move before it, it is removed, and the loop ends.
			if (formatterType == 5
					&& child.isCaptionedContent() && !box.isAnonymousCaptionContainer()) {
				box.insertChildren(child.getFirstChild(), child.getLastChild(), child);
				((BoxView) child).removeAndAdjustParentFormatter(true);
				break;
			} else if (needsAnonymousWrapper(child, formatterType)) {
				Box firstAnon = child;
				while (child.getNextNormalFlowSibling() != null
						&& needsAnonymousWrapper(child.getNextNormalFlowSibling(), formatterType)) {
					child = child.getNextNormalFlowSibling();
				}

				child = AnonymousBoxes.wrapRun(box, firstAnon, child);
			}

			// For types 5 and 7 the current child is also passed to wrapRunOfType before the loop
			// steps on.
			if (formatterType == 5 || formatterType == 7) {
				child = AnonymousBoxes.wrapRunOfType(formatterType, child);
			}
			child = child.getNextSibling();
		}
	}

	/**
	 * Types 5, 7, 9 and 8 expect block, row group, row and cell children in turn; any other child
	 * needs a wrapper, and other formatter types never need one.
	 */
	private static boolean needsAnonymousWrapper(Box child, short formatterType) {
		return formatterType == 5 && !child.isBlock() || formatterType == 7 && !child.isTableRowGroup()
				|| formatterType == 9 && !child.isTableRow() || formatterType == 8 && !child.isTableCell();
	}

	private void wrapInlineRuns(BoxView box) {
		// Each run of non-block children that are not region flow content boxes is wrapped;
		// prevBlock and nextBlock start true and follow whether a DOM-generated sibling is before
		// content, and when they agree the run is also passed to wrapRunOfType with type 5.
		BoxView child = (BoxView) box.getFirstChild();
		boolean prevBlock = true;
		boolean nextBlock = true;
		while (child != null) {
			if (!child.isRegionFlowContentBox() && !child.isBlock()) {
				BoxView firstAnon = child;
				while (child.getNextSibling() != null
						&& !((BoxView) child.getNextSibling()).isRegionFlowContentBox()
						&& !child.getNextSibling().isBlock()) {
					child = (BoxView) child.getNextSibling();
				}
				child = (BoxView) AnonymousBoxes.wrapRun(box, firstAnon, child);
				if (nextBlock == prevBlock) {
					child = (BoxView) AnonymousBoxes.wrapRunOfType((short) 5, child);
				}
			}
			prevBlock = nextBlock;
			child = (BoxView) child.getNextSibling();
			if (child != null && child.isDOMGeneratedContent()) {
				nextBlock = child.isDOMBeforeGeneratedContent();
			}
		}
	}

	private void wrapBlockChildren(BoxView box) {
		Box child = box.getFirstNormalFlowChild();
		boolean flushFormatter = false;
		while (child != null) {
			// Anonymous block children that are not caption containers or first-letter
			// pseudo-elements are dissolved: their children move in before them, the wrapper is
			// detached, and the scan resumes after the last moved child.
			if (child.isAnonymous() && !child.isAnonymousCaptionContainer()
					&& !child.isFirstLetterPseudoElement() && child.isBlock()) {
				// move the children of the anonymous block into this box
				Box lastChild = child.getLastChild();
				box.insertChildren(child.getFirstChild(), lastChild, child);
				((BoxView) child).detach();
				child = lastChild;

				// Any dissolved wrapper, or a block child that is DOM-generated outside a
				// pseudo-element, sets flushFormatter so the formatter is reset after margins
				// collapse.
				flushFormatter = true;
			} else if (child.isDOMGeneratedOutsidePseudoElement()
					&& child.isBlockBoxView()) {
				flushFormatter = true;
			}

			child = child.getNextNormalFlowSibling();
		}

		// Margins collapse after unwrapping, so the moved block children are included.
		collapseBlockChildren(box);

		if (flushFormatter) {
			box.changeFormatter(null);
		}
	}

	private void collapseBlockChildren(BoxView box) {
		// Only attached boxes collapse; each normal-flow block child is cast to BlockBox, and next
		// is read first so the loop keeps its place.
		if (box.getParent() != null) {
			Box child = box.getFirstChild();
			while (child != null) {
				Box next = child.getNextSibling();
				if (child.isBlock() && child.isNormalFlow()) {
					((BlockBox) child).collapseMargins();
				}
				child = next;
			}
		}
	}

	public void appendFloatedBox(BoxView boxView, Node node) {
		// Builds a box with BEFORE_RULE's combination, marks it floated, places it in DOM order
		// and flags the parent's inline data as having floats before content and formatter are
		// made.
		BoxView floatBox = createBoxOfType(boxView, node, FirstLetterStyles.BEFORE_RULE.getCombination(), null,
				(short) 0, false);
		if (floatBox != null) {
			floatBox.setFloated(true);
			boxView.insertInDomOrder(floatBox, true);
			boxView.getInlineData().setHasFloats(true);
			generateContent(floatBox);
			floatBox.createFormatter();
		}
	}

}
