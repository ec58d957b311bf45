/*
 * Models a fixed catalogue of accessibility roles and resolves the value of a role attribute to
 * one of them. Each constant gets its name, abstract flag, name-required and
 * presentational-children flags and accepted name sources from its constructor. A static block
 * runs once after every constant exists and then wires the graph of direct superclasses, allowed
 * contexts and required owned elements, and builds a name lookup map. Queries such as
 * findSubclassesOf and getControls scan values() against that graph, so every query depends on the
 * static block having finished, which class initialisation guarantees before any outside access.
 */
package com.dallator.xml.core.model.dom.accessibility;

import com.dallator.util.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Three-argument entries (name, flag, sources) bind to the constructor whose boolean is the
 * abstract flag, while entries with two booleans bind to the one taking accessibleNameRequired and
 * presentationalChildren and are never abstract.
 */
public enum Role {
	// @formatter:off
	// ===== Abstract role types
	COMMAND("command", true, AccessibleNameCalculation.AUTHOR), // no accessible name from content
	COMPOSITE("composite", true, AccessibleNameCalculation.AUTHOR), // no accessible name from content
	INPUT("input", true, AccessibleNameCalculation.AUTHOR),
	LANDMARK("landmark", true, AccessibleNameCalculation.AUTHOR),
	RANGE("range", true, AccessibleNameCalculation.AUTHOR),
	/**
	 * Passing no AccessibleNameCalculation leaves nameCalculations as an empty varargs array, so
	 * hasNameFrom returns false for ROLETYPE whatever calculation is asked about.
	 */
	ROLETYPE("roletype", true),
	SECTION("section", true),
	SECTIONHEAD("sectionhead", true, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR),
	SELECT("select", true, AccessibleNameCalculation.AUTHOR),
	STRUCTURE("structure", true),
	WIDGET("widget", true),
	WINDOW("window", true, AccessibleNameCalculation.AUTHOR),
	
	// ===== Widget roles
	BUTTON("button", true, true, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR),
	/**
	 * For CHECKBOX the two booleans mean accessibleNameRequired=true and
	 * presentationalChildren=true, and abstractRole is fixed to false by the second constructor.
	 */
	CHECKBOX("checkbox", true, true, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR),
	GRIDCELL("gridcell", false, false, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR),
	LINK("link", true, false, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR),
	MENUITEM("menuitem", true, false, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR), // name required
	MENUITEMCHECKBOX("menuitemcheckbox", true, true, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR),
	MENUITEMRADIO("menuitemradio", true, true, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR),
	OPTION("option", true, true, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR),
	PROGRESSBAR("progressbar", true, true, AccessibleNameCalculation.AUTHOR),
	RADIO("radio", true, true, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR),
	SCROLLBAR("scrollbar", false, true, AccessibleNameCalculation.AUTHOR), // presentational children
	SEARCHBOX("searchbox", true, false, AccessibleNameCalculation.AUTHOR),
	SLIDER("slider",true, true, AccessibleNameCalculation.AUTHOR),
	SPINBUTTON("spinbutton", true, false, AccessibleNameCalculation.AUTHOR), // name required
	SWITCH("switch", true, true, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR),
	TAB("tab", false, true, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR), // presentational children
	TABPANEL("tabpanel", true, false, AccessibleNameCalculation.AUTHOR),
	TEXTBOX("textbox", true, false, AccessibleNameCalculation.AUTHOR),
	TREEITEM("treeitem", true, false, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR),
	
	// ===== Composite widget roles
	COMBOBOX("combobox", true, false, AccessibleNameCalculation.AUTHOR), // name required
	GRID("grid", true, false, AccessibleNameCalculation.AUTHOR),
	LISTBOX("listbox", true, false, AccessibleNameCalculation.AUTHOR), // name required
	MENU("menu", false, false, AccessibleNameCalculation.AUTHOR),
	MENUBAR("menubar", false, false, AccessibleNameCalculation.AUTHOR),
	RADIOGROUP("radiogroup", true, false, AccessibleNameCalculation.AUTHOR),
	TABLIST("tablist", false, false, AccessibleNameCalculation.AUTHOR),
	TREE("tree", true, false, AccessibleNameCalculation.AUTHOR), // name required
	TREEGRID("treegrid", true, false, AccessibleNameCalculation.AUTHOR),
	
	// ===== Document structure roles
	APPLICATION("application", true, false, AccessibleNameCalculation.AUTHOR), // name required
	ARTICLE("article", false, false, AccessibleNameCalculation.AUTHOR),
	BLOCKQUOTE("blockquote", false, false, AccessibleNameCalculation.AUTHOR),
	CAPTION("caption", false, false, AccessibleNameCalculation.AUTHOR),
	CELL("cell", false, false, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR),
	CODE("code", false, false, AccessibleNameCalculation.AUTHOR),
	COLUMNHEADER("columnheader", true, false, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR),
	DEFINITION("definition", false, false, AccessibleNameCalculation.AUTHOR),
	DELETION("deletion", false, false, AccessibleNameCalculation.AUTHOR),
	DIRECTORY("directory", false, false, AccessibleNameCalculation.AUTHOR),
	DOCUMENT("document", false, false, AccessibleNameCalculation.AUTHOR),
	EMPHASIS("emphasis", false, false, AccessibleNameCalculation.AUTHOR),
	FEED("feed", false, false, AccessibleNameCalculation.AUTHOR),
	FIGURE("figure", false, false, AccessibleNameCalculation.AUTHOR),
	GENERIC("generic", false, false, AccessibleNameCalculation.AUTHOR),
	GROUP("group", false, false, AccessibleNameCalculation.AUTHOR),
	HEADING("heading", true, false, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR),
	IMG("img", true, true, AccessibleNameCalculation.AUTHOR),
	/**
	 * Roles listed with PROHIBITED are the ones findWithNameFrom(PROHIBITED) returns, in
	 * declaration order: INSERTION, NONE, PARAGRAPH, PRESENTATION, STRONG, SUBSCRIPT and
	 * SUPERSCRIPT.
	 */
	INSERTION("insertion", false, false, AccessibleNameCalculation.PROHIBITED),
	LIST("list", false, false, AccessibleNameCalculation.AUTHOR),
	LISTITEM("listitem", false, false, AccessibleNameCalculation.AUTHOR),
	MATH("math", false, false, AccessibleNameCalculation.AUTHOR),
	METER("meter", true, true, AccessibleNameCalculation.AUTHOR),
	NONE("none", false, false, AccessibleNameCalculation.PROHIBITED),
	NOTE("note", false, false, AccessibleNameCalculation.AUTHOR),
	PARAGRAPH("paragraph", false, false, AccessibleNameCalculation.PROHIBITED),
	PRESENTATION("presentation", false, false, AccessibleNameCalculation.PROHIBITED),
	ROW("row", false, false, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR),
	ROWGROUP("rowgroup", false, false, AccessibleNameCalculation.AUTHOR),
	ROWHEADER("rowheader", true, false, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR),
	SEPARATOR("separator", false, true, AccessibleNameCalculation.AUTHOR),
	STRONG("strong", false, false, AccessibleNameCalculation.PROHIBITED),
	SUBSCRIPT("subscript", false, false, AccessibleNameCalculation.PROHIBITED),
	SUPERSCRIPT("superscript", false, false, AccessibleNameCalculation.PROHIBITED),
	TABLE("table", true, false, AccessibleNameCalculation.AUTHOR),
	TERM("term", false, false, AccessibleNameCalculation.AUTHOR),
	TIME("time", false, false, AccessibleNameCalculation.AUTHOR),
	TOOLBAR("toolbar", false, false, AccessibleNameCalculation.AUTHOR),
	TOOLTIP("tooltip", true, false, AccessibleNameCalculation.CONTENT, AccessibleNameCalculation.AUTHOR),
	
	// ===== Landmark roles
	BANNER("banner", false, false, AccessibleNameCalculation.AUTHOR),
	COMPLEMENTARY("complementary", false, false, AccessibleNameCalculation.AUTHOR),
	CONTENTINFO("contentinfo", false, false, AccessibleNameCalculation.AUTHOR),
	FORM("form", false, false, AccessibleNameCalculation.AUTHOR),
	MAIN("main", false, false, AccessibleNameCalculation.AUTHOR),
	NAVIGATION("navigation", false, false, AccessibleNameCalculation.AUTHOR),
	REGION("region", true, false, AccessibleNameCalculation.AUTHOR), // name required
	SEARCH("search", false, false, AccessibleNameCalculation.AUTHOR),
	
	// ===== Live region roles
	ALERT("alert", false, false, AccessibleNameCalculation.AUTHOR),
	LOG("log", false, false, AccessibleNameCalculation.AUTHOR),
	MARQUEE("marquee", true, false, AccessibleNameCalculation.AUTHOR), // name required
	STATUS("status", false, false, AccessibleNameCalculation.AUTHOR),
	TIMER("timer", false, false, AccessibleNameCalculation.AUTHOR),
	
	// ===== Window roles
	ALERTDIALOG("alertdialog", true, false, AccessibleNameCalculation.AUTHOR), // name required
	DIALOG("dialog", true, false, AccessibleNameCalculation.AUTHOR); // name required
	// @formatter:on
	
	//===== Static ==========

	private static final String TOKEN_SEPARATORS = " \r\n\t\f";

	static {

		// The relations are set here rather than in constructor arguments because a constant
		// cannot name a constant declared after it in its own arguments; by the time this block
		// runs all constants exist. Roles not named in this block, ROLETYPE for one, keep null
		// superclasses.
		ALERT.setSuperclasses(SECTION);
		APPLICATION.setSuperclasses(STRUCTURE);
		ARTICLE.setSuperclasses(DOCUMENT);
		BANNER.setSuperclasses(LANDMARK);
		BLOCKQUOTE.setSuperclasses(SECTION);
		BUTTON.setSuperclasses(COMMAND);
		// Each setter returns the same constant, so calls chain. Each call replaces the stored
		// array rather than adding to it, so a second setContext on one role would discard the
		// first.
		CAPTION.setSuperclasses(SECTION).setContext(FIGURE, GRID, TABLE, TREEGRID);
		CELL.setSuperclasses(SECTION).setContext(ROW);
		CHECKBOX.setSuperclasses(INPUT);
		CODE.setSuperclasses(SECTION);
		COLUMNHEADER.setSuperclasses(CELL, GRIDCELL, SECTIONHEAD).setContext(ROW);
		COMBOBOX.setSuperclasses(INPUT);
		COMMAND.setSuperclasses(WIDGET);
		COMPLEMENTARY.setSuperclasses(LANDMARK);
		COMPOSITE.setSuperclasses(WIDGET);
		CONTENTINFO.setSuperclasses(LANDMARK);
		DEFINITION.setSuperclasses(SECTION);
		DELETION.setSuperclasses(SECTION);
		DIALOG.setSuperclasses(WINDOW);
		DIRECTORY.setSuperclasses(LIST);
		DOCUMENT.setSuperclasses(STRUCTURE);
		EMPHASIS.setSuperclasses(SECTION);
		// FEED requires ARTICLE elements, while LIST, its superclass, requires LISTITEM; these
		// arrays are per role and are not merged through the superclass chain.
		FEED.setSuperclasses(LIST).setRequiredOwnElements(ARTICLE);
		FIGURE.setSuperclasses(SECTION);
		FORM.setSuperclasses(LANDMARK);
		GENERIC.setSuperclasses(STRUCTURE);
		GRID.setSuperclasses(COMPOSITE, TABLE).setRequiredOwnElements(ROW);
		GRIDCELL.setSuperclasses(CELL, WIDGET).setContext(ROW);
		GROUP.setSuperclasses(SECTION);
		HEADING.setSuperclasses(SECTIONHEAD);
		IMG.setSuperclasses(SECTION);
		INPUT.setSuperclasses(WIDGET);
		INSERTION.setSuperclasses(SECTION);
		LANDMARK.setSuperclasses(SECTION);
		LINK.setSuperclasses(COMMAND);
		LIST.setSuperclasses(SECTION).setRequiredOwnElements(LISTITEM);
		// The group role is stored as a single Role, not an array, so each role can name only one
		// grouping role for its owned elements.
		LISTBOX.setSuperclasses(SELECT).setRequiredOwnElements(OPTION).setRequiredOwnElementsGroup(GROUP);
		LISTITEM.setSuperclasses(SECTION).setContext(DIRECTORY, LIST);
		LOG.setSuperclasses(SECTION);
		MAIN.setSuperclasses(LANDMARK);
		MARQUEE.setSuperclasses(SECTION);
		MATH.setSuperclasses(SECTION);
		METER.setSuperclasses(RANGE);
		MENU.setSuperclasses(SELECT).setRequiredOwnElements(MENUITEM, MENUITEMCHECKBOX, MENUITEMRADIO).setRequiredOwnElementsGroup(GROUP);
		// MENUBAR repeats MENU's required elements and group because getRequiredOwnElements reads
		// only the role's own field; without these calls MENUBAR would report null.
		MENUBAR.setSuperclasses(MENU).setRequiredOwnElements(MENUITEM, MENUITEMCHECKBOX, MENUITEMRADIO).setRequiredOwnElementsGroup(GROUP);
		MENUITEM.setSuperclasses(COMMAND).setContext(GROUP, MENU, MENUBAR);
		MENUITEMCHECKBOX.setSuperclasses(MENUITEM).setContext(GROUP, MENU, MENUBAR);
		MENUITEMRADIO.setSuperclasses(MENUITEMCHECKBOX).setContext(GROUP, MENU, MENUBAR);
		NAVIGATION.setSuperclasses(LANDMARK);
		NONE.setSuperclasses(STRUCTURE);
		NOTE.setSuperclasses(SECTION);
		OPTION.setSuperclasses(INPUT).setContext(GROUP, LISTBOX);
		PARAGRAPH.setSuperclasses(SECTION);
		PRESENTATION.setSuperclasses(STRUCTURE);
		PROGRESSBAR.setSuperclasses(RANGE, WIDGET);
		RADIO.setSuperclasses(INPUT);
		RADIOGROUP.setSuperclasses(SELECT).setRequiredOwnElements(RADIO);
		RANGE.setSuperclasses(STRUCTURE);
		REGION.setSuperclasses(LANDMARK);
		// ROW is the one role here that sets superclasses, context and required owned elements all
		// at once; the order of the chained calls does not matter because each writes a different
		// field.
		ROW.setSuperclasses(GROUP, WIDGET).setContext(GRID, ROWGROUP, TABLE, TREEGRID).setRequiredOwnElements(CELL, COLUMNHEADER, GRIDCELL, ROWHEADER);
		ROWGROUP.setSuperclasses(STRUCTURE).setContext(GRID, TABLE, TREEGRID).setRequiredOwnElements(ROW);
		ROWHEADER.setSuperclasses(CELL, GRIDCELL, SECTIONHEAD).setContext(ROW);
		SCROLLBAR.setSuperclasses(RANGE, WIDGET);
		SEARCH.setSuperclasses(LANDMARK);
		SEARCHBOX.setSuperclasses(TEXTBOX);
		SECTION.setSuperclasses(STRUCTURE);
		SECTIONHEAD.setSuperclasses(STRUCTURE);
		SELECT.setSuperclasses(COMPOSITE, GROUP);
		SEPARATOR.setSuperclasses(STRUCTURE, WIDGET);
		SLIDER.setSuperclasses(WIDGET, RANGE);
		SPINBUTTON.setSuperclasses(COMPOSITE, INPUT, RANGE);
		STATUS.setSuperclasses(SECTION);
		STRONG.setSuperclasses(SECTION);
		STRUCTURE.setSuperclasses(ROLETYPE);
		SUBSCRIPT.setSuperclasses(SECTION);
		SUPERSCRIPT.setSuperclasses(SECTION);
		SWITCH.setSuperclasses(CHECKBOX);
		TAB.setSuperclasses(SECTIONHEAD, WIDGET).setContext(TABLIST);
		TABLE.setSuperclasses(SECTION).setRequiredOwnElements(ROW).setRequiredOwnElementsGroup(ROWGROUP);
		TABLIST.setSuperclasses(COMPOSITE).setRequiredOwnElements(TAB);
		TABPANEL.setSuperclasses(SECTION);
		TERM.setSuperclasses(SECTION);
		TEXTBOX.setSuperclasses(INPUT);
		TIME.setSuperclasses(SECTION);
		TIMER.setSuperclasses(STATUS);
		TOOLBAR.setSuperclasses(GROUP);
		TOOLTIP.setSuperclasses(SECTION);
		TREE.setSuperclasses(SELECT).setRequiredOwnElements(TREEITEM).setRequiredOwnElementsGroup(GROUP);
		TREEGRID.setSuperclasses(GRID, TREE).setRequiredOwnElements(ROW).setRequiredOwnElementsGroup(ROWGROUP);
		// A role may have several direct superclasses; TREEITEM's hasSuperclass is true for both
		// LISTITEM and OPTION but false for SECTION, which only LISTITEM has.
		TREEITEM.setSuperclasses(LISTITEM, OPTION).setContext(GROUP, TREE);
		WIDGET.setSuperclasses(ROLETYPE);
		WINDOW.setSuperclasses(ROLETYPE);
		
		// The map is built after the relations so it runs last in the block. Collectors.toMap
		// throws IllegalStateException on a duplicate key, so two constants sharing a name would
		// make the class fail to initialise.
		ROLES_BY_NAME = Collections.unmodifiableMap(Arrays.stream(Role.values()).collect(Collectors.toMap(Role::getName, Function.identity())));

	}

	/**
	 * Only direct superclasses count, because hasSuperclass does not walk the chain:
	 * findSubclassesOf(STRUCTURE) includes SECTION but not ALERT, whose superclass is SECTION.
	 * sorted() uses declaration order, the same order values() already gives.
	 */
	public static Role[] findSubclassesOf(final Role role) {
		return Arrays.stream(Role.values()).filter(r -> r.hasSuperclass(role)).sorted().toArray(n -> new Role[n]);
	}

	/**
	 * Returns a new array on each call; an empty array, not null, when no role lists the
	 * calculation.
	 */
	public static Role[] findWithNameFrom(final AccessibleNameCalculation calculation) {
		return Arrays.stream(Role.values()).filter(r -> r.hasNameFrom(calculation)).sorted().toArray(n -> new Role[n]);
	}

	/**
	 * The four fixed roles come first, then direct subclasses of RANGE in declaration order,
	 * giving TEXTBOX, BUTTON, COMBOBOX, LISTBOX, PROGRESSBAR, SCROLLBAR, SLIDER, SPINBUTTON,
	 * METER.
	 */
	public static Role[] getControls() {
		return Stream.concat(Arrays.stream(new Role[] { TEXTBOX, BUTTON, COMBOBOX, LISTBOX }), Arrays.stream(findSubclassesOf(RANGE))).toArray(n -> new Role[n]);
	}
	
	//===== Instance ==========
	
	private final String roleName;
	/**
	 * True only for entries built through the first constructor with true, that is COMMAND through
	 * WINDOW; those entries always have accessibleNameRequired and presentationalChildren false.
	 */
	private final boolean abstractRole;
	private final boolean accessibleNameRequired;
	private final boolean presentationalChildren;
	private final AccessibleNameCalculation[] nameCalculations;
	/**
	 * These four fields are null after construction and are filled only by the private setters in
	 * the static block; roles the block never touches return null from the matching getters.
	 */
	private Role[] superclasses = null;
	private Role[] context = null;
	private Role[] requiredOwnElements = null;
	private Role requiredOwnElementsGroup = null;

	/**
	 * Used for abstract roles; name-required and presentational-children default to false.
	 */
	Role(final String name, final boolean isAbstract, final AccessibleNameCalculation... nameCalculations) {
		this(name, isAbstract, false, false, nameCalculations);
	}
	
	/**
	 * Used for concrete roles; delegates with abstractRole fixed to false.
	 */
	Role(final String name, final boolean accessibleNameRequired, final boolean presentationalChildren, final AccessibleNameCalculation... nameCalculations) {
		this(name, false, accessibleNameRequired, presentationalChildren, nameCalculations);
	}
	
	/**
	 * The varargs array is kept as passed, so its order is the order the sources were listed, e.g.
	 * CONTENT then AUTHOR for BUTTON.
	 */
	Role(final String name, final boolean isAbstract, final boolean accessibleNameRequired, final boolean presentationalChildren, final AccessibleNameCalculation... nameCalculations) {
		this.roleName = name;
		this.abstractRole = isAbstract;
		this.nameCalculations = nameCalculations;
		this.accessibleNameRequired = accessibleNameRequired;
		this.presentationalChildren = presentationalChildren;
	}

	public String getName() {
		return roleName;
	}
	
	public boolean isAbstract() {
		return abstractRole;
	}
	
	/**
	 * Returns the stored array itself, not a copy, so writing into it changes the role for every
	 * caller; may be null.
	 */
	public Role[] getSuperclasses() {
		return superclasses;
	}
	
	/**
	 * Recomputed by scanning all roles on each call, so it reflects only direct subclasses, as
	 * findSubclassesOf does.
	 */
	public Role[] getSubclasses() {
		return Role.findSubclassesOf(this);
	}
	
	public Role[] getContext() {
		return context;
	}

	public Role[] getRequiredOwnElements() {
		return requiredOwnElements;
	}

	public Role getRequiredOwnElementsGroup() {
		return requiredOwnElementsGroup;
	}

	public boolean isAccessibleNameRequired() {
		return accessibleNameRequired;
	}

	public boolean isPresentationalChildren() {
		return presentationalChildren;
	}

	/**
	 * Compares by identity over the direct superclasses only, e.g.
	 * SEARCHBOX.hasSuperclass(TEXTBOX) is true but SEARCHBOX.hasSuperclass(INPUT) is false; a null
	 * superclasses array yields false.
	 */
	public boolean hasSuperclass(final Role role) {
		if (superclasses != null) {
			for (final Role sc : superclasses) {
				if (sc == role) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean hasNameFrom(final AccessibleNameCalculation calculation) {
		// An empty nameCalculations array makes anyMatch false; equals is called on the argument,
		// so the argument is dereferenced only when the array has at least one entry.
		return nameCalculations != null && Arrays.stream(nameCalculations).anyMatch(calculation::equals);
	}
	
	/**
	 * Private and only called from the static block, so after class initialisation these fields
	 * change only through arrays the getters hand out.
	 */
	private Role setSuperclasses(final Role... superclasses) {
		this.superclasses = superclasses;
		return this;
	}

	private Role setContext(final Role... context) {
		this.context = context;
		return this;
	}

	private Role setRequiredOwnElements(final Role... requiredOwnElements) {
		this.requiredOwnElements = requiredOwnElements;
		return this;
	}

	private Role setRequiredOwnElementsGroup(final Role requiredOwnElementsGroup) {
		this.requiredOwnElementsGroup = requiredOwnElementsGroup;
		return this;
	}

	//===== Role attribute value ==========
	
	private static final Map<String, Role> ROLES_BY_NAME;
	
	/**
	 * Returns the role for the first recognised whitespace-separated token, or null. Lookup is an
	 * exact, case-sensitive key match, and abstract roles such as "widget" are returned like any
	 * other since the map holds every constant.
	 */
	public static Role computeFromAttribute(final String attributeValue) {
		if (!TextUtils.isEmpty((CharSequence) attributeValue)) {
			// Fast path for a single token: a value with no space is looked up whole. A value like
			// "button\tlink" has no space, fails this lookup and falls through to the tokenizer.
			if (!attributeValue.contains(" ")) {
				final Role attributeRole = ROLES_BY_NAME.get(attributeValue);
				if (attributeRole != null) {
					return attributeRole;
				}
			}
			// Splits on space, CR, LF, tab and form feed, so "foo button link" returns BUTTON
			// after "foo" is skipped as unknown, and leading or repeated separators do no harm.
			final StringTokenizer st = new StringTokenizer(attributeValue, TOKEN_SEPARATORS);
			while (st.hasMoreTokens()) {
				final String token = st.nextToken();
				if (!token.isEmpty()) {
					final Role tokenRole = ROLES_BY_NAME.get(token);
					if (tokenRole != null) {
						return tokenRole;
					}
				}
			}
		}
		// Reached when the value is empty, as TextUtils judges it, or when no token names a role,
		// e.g. "Button" or "foo bar".
		return null;
	}

}
