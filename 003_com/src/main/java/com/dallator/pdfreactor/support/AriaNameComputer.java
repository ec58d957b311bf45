/*
 * Computes an accessible name or description for the DOM node behind a layout BlockBox by running
 * it through the rule cascade in computeName. The steps are tried in this order: hidden state,
 * then aria-labelledby or aria-describedby references, then aria-label, then attribute-derived
 * text from resolveName (CSS -ro-alt-text, table caption or summary, title, associated label),
 * then the current value of composite controls, and finally text gathered from children and CSS
 * generated content. Recursion passes a root node that marks the subtree being read as content.
 * The fields followingReference and cachedName hold per-call state, so calls on one instance share
 * that state.
 */
package com.dallator.pdfreactor.support;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringUtils;
import com.dallator.util.css.CssValueUtil;
import com.dallator.w3c.dom.html.HTMLLabelElement;
import com.dallator.w3c.dom.html.HTMLTableCaptionElement;
import com.dallator.w3c.dom.html.HTMLTableElement;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.view.css.BlockBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class AriaNameComputer {

	/**
	 * Selects which reference attribute step #2 follows, and whether aria-label and table captions
	 * are consulted.
	 */
	private enum NameType {
		NAME, DESCRIPTION
	}

	public static final String ROLE_ATTR = "role";
	public static final String ID_ATTR = "id";
	public static final String TITLE_ATTR = "title";
	public static final String FOR_ATTR = "for";
	public static final String SUMMARY_ATTR = "summary";
	public static final String TRUE_VALUE = "true";
	public static final String PDF_FORMAT_PROPERTY = CssProperty.RO_PDF_FORMAT.toString();
	/**
	 * CSS property read from a node's computed style in resolveName; a string value there takes
	 * precedence over every other attribute-derived name.
	 */
	public static final String ALT_TEXT_PROPERTY = "-ro-alt-text";
	public static final String PDF_VALUE = "pdf";
	public static final String PDF_NONUNIQUE_VALUE = "pdf-nonunique";
	public static final String ROLE_BUTTON = "button";
	public static final String ROLE_CHECKBOX = "checkbox";
	public static final String ROLE_GRIDCELL = "gridcell";
	public static final String ROLE_LINK = "link";
	public static final String ROLE_MENUITEM = "menuitem";
	public static final String ROLE_MENUITEMCHECKBOX = "menuitemcheckbox";
	public static final String ROLE_MENUITEMRADIO = "menuitemradio";
	public static final String ROLE_OPTION = "option";
	public static final String ROLE_PROGRESSBAR = "progressbar";
	public static final String ROLE_RADIO = "radio";
	public static final String ROLE_SCROLLBAR = "scrollbar";
	public static final String ROLE_SEARCHBOX = "searchbox";
	public static final String ROLE_SEPARATOR = "separator";
	public static final String ROLE_SLIDER = "slider";
	public static final String ROLE_SPINBUTTON = "spinbutton";
	public static final String ROLE_SWITCH = "switch";
	public static final String ROLE_TAB = "tab";
	public static final String ROLE_TABPANEL = "tabpanel";
	public static final String ROLE_TEXTBOX = "textbox";
	public static final String ROLE_TREEITEM = "treeitem";
	public static final String ROLE_COMBOBOX = "combobox";
	public static final String ROLE_GRID = "grid";
	public static final String ROLE_LISTBOX = "listbox";
	public static final String ROLE_MENU = "menu";
	public static final String ROLE_MENUBAR = "menubar";
	public static final String ROLE_RADIOGROUP = "radiogroup";
	public static final String ROLE_TABLIST = "tablist";
	public static final String ROLE_TREE = "tree";
	public static final String ROLE_TREEGRID = "treegrid";
	public static final String ROLE_APPLICATION = "application";
	public static final String ROLE_ARTICLE = "article";
	public static final String ROLE_CELL = "cell";
	public static final String ROLE_COLUMNHEADER = "columnheader";
	public static final String ROLE_DEFINITION = "definition";
	public static final String ROLE_DIRECTORY = "directory";
	public static final String ROLE_DOCUMENT = "document";
	public static final String ROLE_FEED = "feed";
	public static final String ROLE_FIGURE = "figure";
	public static final String ROLE_GROUP = "group";
	public static final String ROLE_HEADING = "heading";
	public static final String ROLE_IMG = "img";
	public static final String ROLE_LIST = "list";
	public static final String ROLE_LISTITEM = "listitem";
	public static final String ROLE_MATH = "math";
	public static final String ROLE_NONE = "none";
	public static final String ROLE_NOTE = "note";
	public static final String ROLE_PRESENTATION = "presentation";
	public static final String ROLE_ROW = "row";
	public static final String ROLE_ROWGROUP = "rowgroup";
	public static final String ROLE_ROWHEADER = "rowheader";
	public static final String ROLE_TABLE = "table";
	public static final String ROLE_TERM = "term";
	public static final String ROLE_TOOLBAR = "toolbar";
	public static final String ROLE_TOOLTIP = "tooltip";
	public static final String ROLE_BANNER = "banner";
	public static final String ROLE_COMPLEMENTARY = "complementary";
	public static final String ROLE_CONTENTINFO = "contentinfo";
	public static final String ROLE_FORM = "form";
	public static final String ROLE_MAIN = "main";
	public static final String ROLE_NAVIGATION = "navigation";
	public static final String ROLE_REGION = "region";
	public static final String ROLE_SEARCH = "search";
	public static final String ROLE_ALERT = "alert";
	public static final String ROLE_LOG = "log";
	public static final String ROLE_MARQUEE = "marquee";
	public static final String ROLE_STATUS = "status";
	public static final String ROLE_TIMER = "timer";
	public static final String ROLE_ALERTDIALOG = "alertdialog";
	public static final String ROLE_DIALOG = "dialog";
	public static final String ARIA_ATOMIC_ATTR = "aria-atomic";
	public static final String ARIA_BUSY_ATTR = "aria-busy";
	public static final String ARIA_CONTROLS_ATTR = "aria-controls";
	public static final String ARIA_CURRENT_ATTR = "aria-current";
	public static final String ARIA_DESCRIBEDBY_ATTR = "aria-describedby";
	public static final String ARIA_DETAILS_ATTR = "aria-details";
	public static final String ARIA_DISABLED_ATTR = "aria-disabled";
	public static final String ARIA_DROPEFFECT_ATTR = "aria-dropeffect";
	public static final String ARIA_ERRORMESSAGE_ATTR = "aria-errormessage";
	public static final String ARIA_FLOWTO_ATTR = "aria-flowto";
	public static final String ARIA_GRABBED_ATTR = "aria-grabbed";
	public static final String ARIA_HASPOPUP_ATTR = "aria-haspopup";
	public static final String ARIA_HIDDEN_ATTR = "aria-hidden";
	public static final String ARIA_INVALID_ATTR = "aria-invalid";
	public static final String ARIA_KEYSHORTCUTS_ATTR = "aria-keyshortcuts";
	public static final String ARIA_LABEL_ATTR = "aria-label";
	public static final String ARIA_LABELLEDBY_ATTR = "aria-labelledby";
	public static final String ARIA_LIVE_ATTR = "aria-live";
	public static final String ARIA_OWNS_ATTR = "aria-owns";
	public static final String ARIA_RELEVANT_ATTR = "aria-relevant";
	public static final String ARIA_ROLEDESCRIPTION_ATTR = "aria-roledescription";
	public static final String ARIA_AUTOCOMPLETE_ATTR = "aria-autocomplete";
	public static final String ARIA_CHECKED_ATTR = "aria-checked";
	public static final String ARIA_EXPANDED_ATTR = "aria-expanded";
	public static final String ARIA_LEVEL_ATTR = "aria-level";
	public static final String ARIA_MODAL_ATTR = "aria-modal";
	public static final String ARIA_MULTILINE_ATTR = "aria-multiline";
	public static final String ARIA_MULTISELECTABLE_ATTR = "aria-multiselectable";
	public static final String ARIA_ORIENTATION_ATTR = "aria-orientation";
	public static final String ARIA_PLACEHOLDER_ATTR = "aria-placeholder";
	public static final String ARIA_PRESSED_ATTR = "aria-pressed";
	public static final String ARIA_READONLY_ATTR = "aria-readonly";
	public static final String ARIA_REQUIRED_ATTR = "aria-required";
	public static final String ARIA_SELECTED_ATTR = "aria-selected";
	public static final String ARIA_SORT_ATTR = "aria-sort";
	public static final String ARIA_VALUEMAX_ATTR = "aria-valuemax";
	public static final String ARIA_VALUEMIN_ATTR = "aria-valuemin";
	public static final String ARIA_VALUENOW_ATTR = "aria-valuenow";
	public static final String ARIA_VALUETEXT_ATTR = "aria-valuetext";
	public static final String ARIA_ACTIVEDESCENDANT_ATTR = "aria-activedescendant";
	public static final String ARIA_COLCOUNT_ATTR = "aria-colcount";
	public static final String ARIA_COLINDEX_ATTR = "aria-colindex";
	public static final String ARIA_COLSPAN_ATTR = "aria-colspan";
	public static final String ARIA_POSINSET_ATTR = "aria-posinset";
	public static final String ARIA_ROWCOUNT_ATTR = "aria-rowcount";
	public static final String ARIA_ROWINDEX_ATTR = "aria-rowindex";
	public static final String ARIA_ROWSPAN_ATTR = "aria-rowspan";
	public static final String ARIA_SETSIZE_ATTR = "aria-setsize";

	/**
	 * Nodes with one of these roles skip step #6 and take their name from content in step #7,
	 * unless an earlier step applies.
	 */
	public static final String[] WIDGET_ROLES = new String[]
	{
		ROLE_BUTTON, ROLE_CELL, ROLE_CHECKBOX, ROLE_COLUMNHEADER, ROLE_GRIDCELL, ROLE_HEADING, ROLE_LINK, ROLE_MENUITEM, ROLE_MENUITEMCHECKBOX,
		ROLE_MENUITEMRADIO, ROLE_OPTION, ROLE_RADIO, ROLE_ROW, ROLE_ROWGROUP, ROLE_ROWHEADER, ROLE_SWITCH, ROLE_TAB, ROLE_TOOLTIP, ROLE_TREE,
		ROLE_TREEITEM
	};

	/**
	 * Range widgets; inside a composite context their name is aria-valuetext, else aria-valuenow.
	 */
	public static final String[] RANGE_ROLES = new String[]
	{
		ROLE_PROGRESSBAR, ROLE_SCROLLBAR, ROLE_SLIDER, ROLE_SPINBUTTON
	};

	/**
	 * Roles that, below a content root, contribute their value instead of their aria-label: the
	 * four listed roles followed by the four range roles, eight entries in all.
	 */
	public static final String[] COMPOSITE_ROLES = Stream.concat(Arrays.stream(new String[]
	{
		ROLE_TEXTBOX, ROLE_BUTTON, ROLE_COMBOBOX, ROLE_LISTBOX
	}), Arrays.stream(RANGE_ROLES)).toArray(value -> {
		return new String[value];
	});

	/**
	 * Supplies the starting node for getName and getDescription, the document used for id lookups,
	 * and the view root used to find each node's box for visibility, computed style and generated
	 * text.
	 */
	private final BlockBox box;

	/**
	 * Result of resolveName for the node currently being named; computeName clears it on entry, so
	 * it only spares the second resolveName call in step #5 from recomputing.
	 */
	private String cachedName = null;

	/**
	 * Set while naming a node reached through a reference attribute, so no reference inside that
	 * node or its descendants is followed; this limits reference chasing to one level and stops
	 * cycles between elements that reference each other.
	 */
	private boolean followingReference = false;

	public AriaNameComputer(final BlockBox box) {
		this.box = box;
	}

	/**
	 * Returns null only when the box has no DOM node; otherwise a whitespace-normalized string,
	 * possibly empty.
	 */
	public String getDescription() {
		if (box.getNode() != null) {
			return computeName(box.getNode(), NameType.DESCRIPTION, null);
		} else {
			return null;
		}
	}

	/**
	 * Same as getDescription, but the cascade also allows aria-label and table captions.
	 */
	public String getName() {
		if (box.getNode() != null) {
			return computeName(box.getNode(), NameType.NAME, null);
		} else {
			return null;
		}
	}

	// computes the accessible name or description of the given node
	private String computeName(Node node, NameType nameType, Node root) {

		// The box's own node is the reference point: ids are resolved in its document, and step #6
		// reads content only from its descendants.
		final Node viewNode = box.getNode();

		boolean nodeChanged = viewNode != node;

		// True only when a node is its own root, which happens for an element reached through a
		// reference; such a node is named even if hidden, its own references are ignored, and if
		// it reaches the text steps it uses #7 rather than #6.
		boolean nameFromContent = root == node;

		// A composite-role element read as part of other content, rather than the box's own node,
		// ignores its aria-label so that step #4 can report its value; for example, a textbox
		// inside a referenced label contributes its text content, not its aria-label.
		boolean skipNameFromAttribute = nameType == NameType.NAME && hasNonEmptyAttribute(node, ARIA_LABEL_ATTR) && nodeChanged
				&& isCompositeContext(node, root, nameType);

		StringBuilder name = new StringBuilder();

		// Cleared because recursive calls on other nodes reuse the same field.
		this.cachedName = null;

		// #1 hidden
		if (isHidden(node) && !nameFromContent) {
			// Hidden nodes contribute an empty string, which still gets a separating space in
			// getContentText before the final normalization.
			name.append("");
		}
		// #2 labelledby / describedby
		else if (((nameType == NameType.NAME && hasNonEmptyAttribute(node, ARIA_LABELLEDBY_ATTR)) || (nameType == NameType.DESCRIPTION && hasNonEmptyAttribute(node, ARIA_DESCRIBEDBY_ATTR)))
				&& !nameFromContent && !followingReference) {
			StringBuilder namePart = new StringBuilder();
			// getAttributeValue has already collapsed whitespace runs to single spaces, so
			// splitting on one space separates the id tokens.
			String labelledbyValue = getAttributeValue(node, getReferenceAttribute(nameType));
			if (labelledbyValue != null) {
				labelledbyValue = labelledbyValue.trim();
				if (labelledbyValue.length() > 0) {
					// Example: a value of 'a  b' has already become 'a b' and yields the ids a and
					// b; any empty tokens are dropped below.
					String[] referencedIds = labelledbyValue.split(" ");
					List<String> trimmedIds = new ArrayList<>(referencedIds.length);
					for (String id : referencedIds) {
						if (StringUtils.isNotEmpty(id)) {
							id = id.trim();
							if (id.length() > 0) {
								trimmedIds.add(id);
							}
						}
					}
					// Unknown ids are skipped, and a list with no matches gives null; the name
					// then stays empty, because the later steps belong to the same else-if chain.
					List<Node> referencedNodes = getElementsById(viewNode, trimmedIds.toArray(new String[trimmedIds.size()]));
					if (referencedNodes != null) {
						for (Node referencedNode : referencedNodes) {
							String mappedText;
							// Passing the referenced node as its own root marks it as named from
							// content; the flag is reset in finally so that an exception does not
							// leave references disabled.
							followingReference = true;
							try {
								mappedText = computeName(referencedNode, nameType, referencedNode);
							} finally {
								followingReference = false;
							}
							// computeName never returns null, so each referenced node adds a
							// leading space, in id order; the final normalizeSpace turns ' First
							// Last' into 'First Last'.
							if (mappedText != null) {
								namePart.append(" ");
								namePart.append(mappedText);
							}
						}
					}
				}
			}
			if (namePart.length() > 0) {
				name.append(namePart);
			}
		}
		// #3 label attribute, unless node is defined as composite
		else if (nameType == NameType.NAME && hasNonEmptyAttribute(node, ARIA_LABEL_ATTR) && !skipNameFromAttribute) {
			// A composite child below a set root has skipNameFromAttribute set above, so it
			// contributes its value (#4) instead of its aria-label.
			name.append(getAttributeValue(node, ARIA_LABEL_ATTR));
		}
		// #5 alt, title and text
		else if (!skipNameFromAttribute && !isPresentational(node) && StringUtils.isNotEmpty(resolveName(node, nameType))) {
			// Returns the cachedName set during the condition above, since nothing between the two
			// calls clears it; this step runs before #4 despite the numbering.
			name.append(resolveName(node, nameType));
		} // #4 embedded text, if in composite context
		else if (isCompositeContext(node, root, nameType)) {
			// A composite node under a root contributes its current value; a textbox uses its
			// whitespace-collapsed text content.
			if (hasRole(node, ROLE_TEXTBOX)) {
				name.append(normalizeSpace(node.getTextContent()));
			} else if (hasRole(node, ROLE_BUTTON)) {
				// Recursing with a null root leaves composite context, so the button is named by
				// the ordinary steps, such as its aria-label, title or content, instead of
				// returning here.
				name.append(computeName(node, nameType, null));
			} else if (hasRole(node, ROLE_COMBOBOX, ROLE_LISTBOX)) {
				// Only descendants with role option and aria-selected='true' count; their names
				// are joined by spaces in document order, and a node that is not an
				// HTMLElementImpl yields no options.
				List<Node> selectedOptions = getSelectedOptions(node);
				if (selectedOptions != null) {
					StringBuilder selectedOptionsName = new StringBuilder();
					for (Node selectedOption : selectedOptions) {
						selectedOptionsName.append(" ");
						selectedOptionsName.append(computeName(selectedOption, nameType, null));
					}
					name.append(selectedOptionsName.toString().trim());
				}
			} else if (hasRole(node, RANGE_ROLES)) {
				// aria-valuetext wins over aria-valuenow; with neither present, the range adds
				// nothing.
				String valueText = null;
				if (hasNonEmptyAttribute(node, ARIA_VALUETEXT_ATTR)) {
					valueText = getAttributeValue(node, ARIA_VALUETEXT_ATTR);
				}
				if (valueText == null && hasNonEmptyAttribute(node, ARIA_VALUENOW_ATTR)) {
					valueText = getAttributeValue(node, ARIA_VALUENOW_ATTR);
				}
				if (valueText != null) {
					name.append(valueText);
				}
			}
		} // #6 text nodes, descendants
		else if (!hasWidgetRole(node) && !nameFromContent && !isInsideLabel(node)) {
			// Plain nodes outside labels: a text node gives its own text, an element below the
			// box's node gives its content, and any other element falls back to a non-empty title;
			// anything else adds nothing.
			if (isTextNode(node)) {
				name.append(normalizeSpace(node.getTextContent()));
			} else if (isAncestor(viewNode, node) && node.hasChildNodes()) {
				name.append(getContentText(node, nameType));
			} else if (hasTitle(node)) {
				name.append(getTitleOrEmpty(node));
			}
		} // #7 text nodes, content
		else {
			// Step #7 covers widget roles, referenced nodes and nodes inside a label; their name
			// is built from generated text and children.
			name.append(getContentText(node, nameType));
		}

		// Collapses the spaces joined in by the steps above; the result is never null.
		return normalizeSpace(name.toString());
	}

	/**
	 * Collapses each run of spaces, carriage returns, line feeds and tabs into one space and
	 * trims; other whitespace characters are kept. For example, ' a\t\n b ' becomes 'a b', and
	 * null becomes an empty string.
	 */
	private String normalizeSpace(String name) {
		if (name != null) {
			return name.replaceAll("(\\ |\\r|\\n|\\t)+", " ").trim();
		}
		return "";
	}

	private boolean isHidden(Node node) {

		boolean isHidden = false;

		// A node without a box view is not hidden by visibility; only aria-hidden or a
		// presentational role can hide it.
		BlockBox boxView = box.getViewRoot().findBoxView(node);
		if (boxView != null) {
			isHidden = !boxView.isVisible();
		}

		// aria-hidden counts only when its normalized value equals 'true', ignoring case.
		if (hasNonEmptyAttribute(node, ARIA_HIDDEN_ATTR) && TRUE_VALUE.equalsIgnoreCase(getAttributeValue(node, ARIA_HIDDEN_ATTR))) {
			isHidden = true;
		}

		// Presentational roles count as hidden, so step #1 blanks them unless they are named from
		// content.
		return isHidden || hasRole(node, ROLE_NONE, ROLE_PRESENTATION);
	}

	/**
	 * Returns false whenever there is no root, which covers the box's own node and any node named
	 * with a null root; otherwise it requires a composite role and the node being the root or
	 * lying inside it.
	 */
	private boolean isCompositeContext(Node node, Node root, NameType nameType) {
		if (root == null) {
			return false;
		}
		return hasRole(node, COMPOSITE_ROLES) && (node == root || isAncestor(root, node));
	}

	/**
	 * True for a label element or any node beneath one, including text nodes; such nodes bypass
	 * step #6.
	 */
	private boolean isInsideLabel(Node node) {
		return isLabelElement(node) || hasAncestorOfType(HTMLLabelElement.class, node);
	}

	/**
	 * Step #1 already blanks these roles except for referenced nodes, so this check only matters
	 * for nodes named from content.
	 */
	private boolean isPresentational(Node node) {
		return hasRole(node, ROLE_PRESENTATION, ROLE_NONE);
	}

	private String resolveName(Node node, NameType nameType) {

		// A null result is not cached and is recomputed on the next call. Order for names:
		// -ro-alt-text string, table caption, table summary, title, label text. Order for
		// descriptions: -ro-alt-text, title, label text, table summary.
		if (cachedName == null) {

			String name = null;

			BlockBox boxView = box.getViewRoot().findBoxView(node);
			if (boxView != null) {
				// Only a string-valued computed -ro-alt-text is used; other value types are
				// ignored.
				CSSValueImpl altText = (CSSValueImpl) boxView.getComputedStyle().getPropertyCSSValueSimple(ALT_TEXT_PROPERTY);
				if (altText != null && altText.isStringValue()) {
					name = altText.getStringValue();
				}
			}

			// table caption or summary (names only)

			if (name == null && nameType == NameType.NAME) {
				if (isTableElement(node)) {
					// getCaptionText returns an empty string rather than null for a caption
					// without text; that ends the chain here and makes step #5 skip the node.
					name = getCaptionText(node);
					if (name == null) {
						if (hasNonEmptyAttribute(node, SUMMARY_ATTR)) {
							name = normalizeSpace(getAttributeValue(node, SUMMARY_ATTR));
						}
					}
				}
			}

			// title attribute
			if (name == null && hasNonEmptyAttribute(node, TITLE_ATTR)) {
				name = normalizeSpace(getAttributeValue(node, TITLE_ATTR));
			}

			if (name == null) {
				String labelText = getLabelText(node);
				if (StringUtils.isNotEmpty(labelText)) {
					name = normalizeSpace(labelText);
				}
			}

			// table caption or summary as fallback

			if (name == null && isTableElement(node)) {
				if (nameType == NameType.NAME) {
					name = getCaptionText(node);
				}
				if (name == null) {
					if (hasNonEmptyAttribute(node, SUMMARY_ATTR)) {
						name = normalizeSpace(getAttributeValue(node, SUMMARY_ATTR));
					}
				}
			}

			cachedName = name;

		}
		return cachedName;
	}

	private boolean hasWidgetRole(final Node node) {
		return hasRole(node, WIDGET_ROLES);
	}

	private boolean isTextNode(final Node node) {
		return node instanceof Text;
	}

	private boolean hasTitle(final Node node) {
		return hasNonEmptyAttribute(node, TITLE_ATTR);
	}

	private String getTitleOrEmpty(final Node node) {
		if (hasNonEmptyAttribute(node, TITLE_ATTR)) {
			return getAttributeValue(node, TITLE_ATTR);
		}
		return "";
	}

	/**
	 * Walks parent links starting from kid's parent, so a node is never its own ancestor; a
	 * detached node gives false.
	 */
	private boolean isAncestor(final Node parent, final Node kid) {
		Node node = kid.getParentNode();
		while (node != null) {
			if (node == parent) {
				return true;
			}
			node = node.getParentNode();
		}
		return false;
	}

	/**
	 * Like isAncestor, but it matches any ancestor of the given class and excludes kid itself.
	 */
	private boolean hasAncestorOfType(Class<? extends Node> type, final Node kid) {
		Node node = kid.getParentNode();
		while (node != null) {
			if (type.isInstance(node)) {
				return true;
			}
			node = node.getParentNode();
		}
		return false;
	}

	private boolean isLabelElement(final Node node) {
		return node instanceof HTMLLabelElement;
	}

	private boolean isTableElement(final Node node) {
		return node instanceof HTMLTableElement;
	}

	/**
	 * Returns an empty string when the node has no box view, so its children and generated text
	 * are not read in that case.
	 */
	private String getContentText(Node node, NameType nameType) {

		StringBuilder name = new StringBuilder();

		BlockBox boxView = box.getViewRoot().findBoxView(node);
		if (boxView != null) {

			// Generated text from the true call is placed before the children and text from the
			// false call after them, with no separator; 'Note:' before a child 'x' gives 'Note:x'.
			String beforeText = normalizeSpace(CssValueUtil.getGeneratedText(boxView, true));

			if (StringUtils.isNotEmpty(beforeText)) {
				name.append(beforeText);
			}

			if (node.hasChildNodes()) {
				for (int i = 0; i < node.getChildNodes().getLength(); i++) {
					// Each child is named with this node as its root, so composite children report
					// their value. A space precedes every child after the first, even when that
					// child's name is empty, and the final normalization collapses the doubled
					// spaces.
					String childName = computeName(node.getChildNodes().item(i), nameType, node);
					if (childName != null) {
						if (i > 0) {
							name.append(" ");
						}
						name.append(childName);
					}
				}
			}

			String afterText = normalizeSpace(CssValueUtil.getGeneratedText(boxView, false));

			if (StringUtils.isNotEmpty(afterText)) {
				name.append(afterText);
			}

		}

		return name.toString();
	}

	/**
	 * Compares the whole role attribute, ignoring case, with each candidate; a value listing
	 * several roles, such as 'button link', matches none of them, and nodes without attributes
	 * never match.
	 */
	private boolean hasRole(final Node node, final String... roles) {
		if (node.hasAttributes()) {
			final Node role = node.getAttributes().getNamedItem(ROLE_ATTR);
			if (role != null) {
				String roleValue = role.getNodeValue();
				for (String matchingRole : roles) {
					if (matchingRole.equalsIgnoreCase(roleValue)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True if any of the named attributes exists with a value that is non-empty after trimming.
	 */
	private boolean hasNonEmptyAttribute(final Node node, final String... attributes) {
		if (node.hasAttributes()) {
			for (String attribute : attributes) {
				Node attrNode = node.getAttributes().getNamedItem(attribute);
				if (attrNode != null) {
					String attrValue = attrNode.getNodeValue();
					if (attrValue != null && StringUtils.isNotEmpty(attrValue.trim())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Expects the attribute to exist, since callers check hasNonEmptyAttribute first; the value is
	 * whitespace-normalized and trimmed.
	 */
	private String getAttributeValue(Node node, String attributeName) {
		return normalizeSpace(node.getAttributes().getNamedItem(attributeName).getNodeValue());
	}

	/**
	 * Any type other than DESCRIPTION maps to aria-labelledby.
	 */
	private String getReferenceAttribute(NameType nameType) {
		switch (nameType) {
			case DESCRIPTION:
				return ARIA_DESCRIBEDBY_ATTR;
			default:
				return ARIA_LABELLEDBY_ATTR;
		}
	}

	/**
	 * Text of the associated label, with the node itself replaced by a space and whitespace
	 * collapsed; null when there is no label or its text is blank.
	 */
	private String getLabelText(Node node) {

		String name = null;

		Node label = findAssociatedLabel(node);
		if (label != null) {
			String labelText = extractText(label, node);
			if (!StringUtils.isEmpty(labelText)) {
				String normalized = labelText.replaceAll("(\\ |\\r|\\n|\\t)+", " ").trim();
				if (!StringUtils.isEmpty(normalized)) {
					name = normalized;
				}
			}
		}

		return name;
	}

	/**
	 * Returns matches in the order of the ids, repeating an element for a repeated id; returns
	 * null when the root is null, its document is not an HTMLDocumentImpl, or no id matches.
	 */
	private List<Node> getElementsById(Node rootNode, String... ids) {

		List<Node> resultNodes = null;

		if (rootNode != null) {

			Document htmlDocument = rootNode.getOwnerDocument();
			if (htmlDocument instanceof HTMLDocumentImpl) {
				HTMLDocumentImpl impl = (HTMLDocumentImpl) htmlDocument;

				for (String id : ids) {
					Element node = impl.getElementById(id);
					if (node != null) {
						if (resultNodes == null) {
							resultNodes = new ArrayList<Node>();
						}
						resultNodes.add(node);
					}
				}

			}

		}

		return resultNodes;

	}

	/**
	 * An explicit label[for=id] match wins; otherwise the nearest label among the node and its
	 * element ancestors is used. Only element nodes in an HTMLDocumentImpl can find a label.
	 */
	private Node findAssociatedLabel(Node node) {

		Node labelNode = null;

		if (node != null) {
			if (node instanceof Element) {

				Document htmlDocument = node.getOwnerDocument();
				if (htmlDocument instanceof HTMLDocumentImpl) {
					HTMLDocumentImpl impl = (HTMLDocumentImpl) htmlDocument;

					String id = ((Element) node).getAttribute(ID_ATTR);
					if (!StringUtils.isEmpty(id)) {
						Element associatedLabel = impl.querySelector("label[for=\'" + id + "\']");
						if (associatedLabel != null) {
							return associatedLabel;
						}
					}

					Node current = node;
					// The loop stops at the document node, because it is not an Element.
					while (current instanceof Element) {
						if (isLabelElement(current)) {
							return current;
						}
						current = current.getParentNode();
					}

				}

			}
		}

		return labelNode;

	}

	/**
	 * Searches descendants with a CSS selector; returns an empty list when none are selected, and
	 * null for nodes that are not HTMLElementImpl.
	 */
	private List<Node> getSelectedOptions(final Node node) {
		if (node != null) {
			if (node instanceof HTMLElementImpl) {
				List<Node> selectedNodes = new ArrayList<>();
				NodeList list = ((HTMLElementImpl) node).querySelectorAll("[role=\'" + ROLE_OPTION + "\'][" + ARIA_SELECTED_ATTR + "=\'" + TRUE_VALUE + "\']");
				for (int i = 0; i < list.getLength(); i++) {
					selectedNodes.add(list.item(i));
				}
				return selectedNodes;
			}
		}
		return null;
	}

	/**
	 * Looks only at direct children and returns the first caption.
	 */
	private Node findCaption(Node tableNode) {
		NodeList childNodes = tableNode.getChildNodes();
		if (childNodes != null) {
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node node = childNodes.item(i);
				if (node instanceof HTMLTableCaptionElement) {
					return node;
				}
			}
		}
		return null;
	}

	private String getCaptionText(Node tableNode) {
		Node caption = findCaption(tableNode);
		if (caption != null) {
			return normalizeSpace(caption.getTextContent());
		}
		return null;
	}

	private String extractText(Node parentNode, Node placeholderNode) {
		StringBuilder sb = new StringBuilder();
		appendText(parentNode, placeholderNode, sb);
		return sb.toString();
	}

	/**
	 * Depth-first walk: text nodes append their raw value, elements recurse, and other nodes such
	 * as comments add nothing. The placeholder node becomes one space, and its subtree is not
	 * read. For example, a label 'Name <input> here' with the input as placeholder gives 'Name
	 * here' before normalization.
	 */
	private void appendText(Node parentNode, Node placeholderNode, StringBuilder sb) {
		Node child = parentNode.getFirstChild();
		while (child != null) {
			if (child == placeholderNode) {
				sb.append(" ");
			} else if (child instanceof Element) {
				appendText(child, placeholderNode, sb);
			} else if (child instanceof Text) {
				sb.append(child.getNodeValue());
			}
			child = child.getNextSibling();
		}
	}

}
