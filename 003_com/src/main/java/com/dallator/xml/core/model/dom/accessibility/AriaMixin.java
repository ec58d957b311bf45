package com.dallator.xml.core.model.dom.accessibility;

import com.dallator.css.dom2.RoleProvider;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import org.w3c.dom.Element;

/**
 * AriaMixin implements attributes for accessibility. It is usually
 * integrated into Element types.
 */
public interface AriaMixin extends Element, RoleProvider {

	/**
	 * The role of the current element.
	 *
	 * @return the role
	 */
	default String getRole() {
		// The value is returned exactly as stored, with no check against the known ARIA roles;
		// computeRole below is where a role is resolved.
		return getAttribute("role");
	}

	/**
	 * Sets the role of the current element.
	 *
	 * @param role
	 *            The role to set
	 */
	default void setRole(String role) {
		// Any string is stored unchanged, including role names that computeRole will not resolve.
		setAttribute("role", role);
	}

	/**
	 * Indicates whether assistive technologies will present all, or only
	 * parts of, the changed region.
	 *
	 * @return The aria-atomic
	 *
	 *         Values: 'true', 'false'
	 *
	 *         For example, if the user agent maintains a permanent text
	 *         caption. To tell AT to re-read the changed text in its entirety
	 *         (that is, as a single statement rather than just the fragment
	 *         that changed), do the following: Set aria-live="polite". Set
	 *         aria-atomic="true".
	 */
	default String getAriaAtomic() {
		// Each getter reads the attribute exactly as stored. None of them parse, validate or
		// normalise the value, so the value lists in these comments describe ARIA usage, not
		// anything checked here.
		return getAttribute("aria-atomic");
	}

	/**
	 * Indicates whether assistive technologies will present all, or only
	 * parts of, the changed region.
	 *
	 * @param ariaAtomic
	 *            The aria-atomic to set
	 */
	default void setAriaAtomic(String ariaAtomic) {
		// Each setter writes its argument straight to the attribute, with no validation. The
		// getter and setter of a pair must use the same lowercase attribute literal, or a value
		// set through one is not seen by the other.
		setAttribute("aria-atomic", ariaAtomic);
	}

	/**
	 * Indicates whether inputting text could trigger display of one or more
	 * predictions of the user's intended value.
	 *
	 * @return the aria-autocomplete
	 *
	 *         Values: none inline list both
	 */
	default String getAriaAutoComplete() {
		return getAttribute("aria-autocomplete");
	}

	/**
	 * Indicates whether inputting text could trigger display of one or more
	 * predictions of the user's intended value.
	 *
	 * @param ariaAutoComplete
	 *            The aria-autocomplete to set
	 */
	default void setAriaAutoComplete(String ariaAutoComplete) {
		setAttribute("aria-autocomplete", ariaAutoComplete);
	}

	/**
	 * Set if an adaptable object is currently being modified. User agents may
	 * choose not to communicate updates to an adaptable object to the user
	 * until the value of aria-busy changes back to false.
	 *
	 * @return The aria-busy
	 *
	 *         Values true | False.
	 */
	default String getAriaBusy() {
		return getAttribute("aria-busy");
	}

	/**
	 * Set if an adaptable object is currently being modified. User agents may
	 * choose not to communicate updates to an adaptable object to the user
	 * until the value of aria-busy changes back to false.
	 *
	 * @param ariaBusy
	 *            The aria-busy to set
	 */
	default void setAriaBusy(String ariaBusy) {
		setAttribute("aria-busy", ariaBusy);
	}

	/**
	 * Indicates the current "checked" state of checkboxes, radio buttons, and
	 * other widgets.
	 *
	 * @return The aria-checked
	 *
	 *         Values true | false | mixed | undefined
	 */
	default String getAriaChecked() {
		// "undefined" and "mixed" are ordinary strings here, stored and returned verbatim; they
		// are not mapped to Java null or to a boolean.
		return getAttribute("aria-checked");
	}

	/**
	 * Indicates the current "checked" state of checkboxes, radio buttons, and
	 * other widgets.
	 *
	 * @param ariaChecked
	 *            The aria-checked to set
	 */
	default void setAriaChecked(String ariaChecked) {
		setAttribute("aria-checked", ariaChecked);
	}

	/**
	 * Defines the total number of columns in a table, grid, or treegrid.
	 *
	 * @return The aria-colcount
	 *
	 *         Values: For a table, grid, or treegrid, the value indicates the
	 *         total number of columns existing in the structure.
	 */
	default String getAriaColCount() {
		// Count and index attributes are kept as strings. A non-numeric value is returned
		// unchanged, so any caller needing a number must parse it and handle the failure itself.
		return getAttribute("aria-colcount");
	}

	/**
	 * Defines the total number of columns in a table, grid, or treegrid.
	 *
	 * @param ariaColCount
	 *            The aria-colcount to set
	 */
	default void setAriaColCount(String ariaColCount) {
		setAttribute("aria-colcount", ariaColCount);
	}

	/**
	 * Defines an element's column index or position with respect to the total
	 * number of columns within a table, grid, or treegrid.
	 *
	 * @return The aria-colindex
	 *
	 *         Values, Description For a row, indicates the position of the row
	 *         within the total quantity of columns within the parent table,
	 *         grid, or treegrid. For a column, indicates the position of the
	 *         column within the total quantity of columns offered within the
	 *         structure if all columns would be present.
	 */
	default String getAriaColIndex() {
		return getAttribute("aria-colindex");
	}

	/**
	 * Defines an element's column index or position with respect to the total
	 * number of columns within a table, grid, or treegrid.
	 *
	 * @param ariaColIndex
	 *            The aria-colindex to set
	 */
	default void setAriaColIndex(String ariaColIndex) {
		setAttribute("aria-colindex", ariaColIndex);
	}

	/**
	 * Defines the number of columns spanned by a cell or gridcell within a
	 * table, grid, or treegrid.
	 *
	 * @return The aria-colspan
	 *
	 *         Values: An integer greater than zero (1)
	 *
	 *         Default value: 1
	 */
	default String getAriaColSpan() {
		// The documented default of 1 is not applied here. An element without aria-colspan returns
		// whatever getAttribute gives for a missing attribute, not "1".
		return getAttribute("aria-colspan");
	}

	/**
	 * Defines the number of columns spanned by a cell or gridcell within a
	 * table, grid, or treegrid.
	 *
	 * @param ariaColSpan
	 *            The aria-colspan to set
	 */
	default void setAriaColSpan(String ariaColSpan) {
		setAttribute("aria-colspan", ariaColSpan);
	}

	/**
	 * Indicates the element that represents the current item within a
	 * container or set of related elements.
	 *
	 * @return The aria-current
	 *
	 *         Values: true, false, page, step, location, date, time
	 *
	 *         Default value: false
	 */
	default String getAriaCurrent() {
		return getAttribute("aria-current");
	}

	/**
	 * Indicates the element that represents the current item within a
	 * container or set of related elements.
	 *
	 * @param ariaCurrent
	 *            The aria-current to set
	 */
	default void setAriaCurrent(String ariaCurrent) {
		setAttribute("aria-current", ariaCurrent);
	}

	/**
	 * Indicates the element is not interactive.
	 *
	 * @return The aria-disabled
	 *
	 *         Values: true, false
	 *
	 *         Default value: false
	 */
	default String getAriaDisabled() {
		return getAttribute("aria-disabled");
	}

	/**
	 * Indicates the element is not interactive.
	 *
	 * @param ariaDisabled
	 *            The aria-disabled to set
	 */
	default void setAriaDisabled(String ariaDisabled) {
		setAttribute("aria-disabled", ariaDisabled);
	}

	/**
	 * Indicates whether a grouping element owned or controlled by this element
	 * is expanded or collapsed.
	 *
	 * @return The aria-expanded
	 *
	 *         Values: true, false, undefined
	 */
	default String getAriaExpanded() {
		return getAttribute("aria-expanded");
	}

	/**
	 * Indicates whether a grouping element owned or controlled by this element
	 * is expanded or collapsed.
	 *
	 * @param ariaExpanded
	 *            The aria-expanded to set
	 */
	default void setAriaExpanded(String ariaExpanded) {
		setAttribute("aria-expanded", ariaExpanded);
	}

	/**
	 * Indicates the availability and type of interactive popup element, such as
	 * a menu or dialog, that can be triggered by an element.
	 *
	 * @return The aria-haspopup
	 *
	 *         Values: false (default) true menu listbox tree grid dialog
	 */
	default String getAriaHasPopup() {
		return getAttribute("aria-haspopup");
	}

	/**
	 * Indicates the availability and type of interactive popup element, such as
	 * a menu or dialog, that can be triggered by an element.
	 *
	 * @param ariaHasPopup
	 *            The aria-haspopup to set
	 */
	default void setAriaHasPopup(String ariaHasPopup) {
		setAttribute("aria-haspopup", ariaHasPopup);
	}

	/**
	 * Indicates whether the element is exposed to an accessibility API.
	 *
	 * @return the aria-hidden
	 *
	 *         Values: true, false, undefined
	 *
	 *         Default value: false
	 */
	default String getAriaHidden() {
		return getAttribute("aria-hidden");
	}

	/**
	 * Indicates whether the element is exposed to an accessibility API.
	 *
	 * @param ariaHidden
	 *            the aria-hidden to set
	 */
	default void setAriaHidden(String ariaHidden) {
		setAttribute("aria-hidden", ariaHidden);
	}

	/**
	 * Indicates the entered value does not conform to the format expected by
	 * the application.
	 *
	 * @return The aria-invalid
	 *
	 *         Values: false | true | spelling | grammar
	 */
	default String getAriaInvalid() {
		return getAttribute("aria-invalid");
	}

	/**
	 * Indicates the entered value does not conform to the format expected by
	 * the application.
	 *
	 * @param ariaInvalid
	 *            The aria-invalid to set
	 */
	default void setAriaInvalid(String ariaInvalid) {
		setAttribute("aria-invalid", ariaInvalid);
	}

	/**
	 * Indicates keyboard shortcuts that an author has implemented to activate
	 * or give focus to an element.
	 *
	 * @return The aria-keyshortcuts
	 *
	 *         Values: The value of aria-keyshortcuts is a space-separated list
	 *         of shortcuts. Each shortcut is a character string consisting of a
	 *         sequence of one or more keys that must be simultaneously pressed
	 *         to perform the action.
	 */
	default String getAriaKeyShortcuts() {
		return getAttribute("aria-keyshortcuts");
	}

	/**
	 * Indicates keyboard shortcuts that an author has implemented to activate
	 * or give focus to an element.
	 *
	 * @param ariaKeyShortcuts
	 *            The aria-keyshortcuts to set
	 */
	default void setAriaKeyShortcuts(String ariaKeyShortcuts) {
		setAttribute("aria-keyshortcuts", ariaKeyShortcuts);
	}

	/**
	 * A readable text alternative of the current element.
	 *
	 * @return the aria-label
	 */
	default String getAriaLabel() {
		return getAttribute("aria-label");
	}

	/**
	 * Sets a readable text alternative of the current element.
	 *
	 * @param ariaLabel
	 *            The aria-label to set
	 */
	default void setAriaLabel(String ariaLabel) {
		setAttribute("aria-label", ariaLabel);
	}

	/**
	 * The hierarchical level of the current element within a structure.
	 *
	 * @return the aria-level
	 */
	default String getAriaLevel() {
		return getAttribute("aria-level");
	}

	/**
	 * Sets the hierarchical level of the current element within a structure.
	 *
	 * @param ariaLevel
	 *            The aria-level to set
	 */
	default void setAriaLevel(String ariaLevel) {
		setAttribute("aria-level", ariaLevel);
	}

	/**
	 * Indicates that an element will be modified, and describes the type of
	 * modification expected. Aids in giving focus to most relevant part of a
	 * complex container that has content dynamically inserted. For ARIA live
	 * regions; most screen readers will present changes to the region if focus
	 * is within the region.
	 *
	 * @return The aria-live
	 *
	 *         Values off polite assertive Default value: off
	 */
	default String getAriaLive() {
		return getAttribute("aria-live");
	}

	/**
	 * Indicates that an element will be modified, and describes the type of
	 * modification expected. Aids in giving focus to most relevant part of a
	 * complex container that has content dynamically inserted. For ARIA live
	 * regions; most screen readers will present changes to the region if focus
	 * is within the region.
	 *
	 * @param ariaLive
	 *            The aria-live to set
	 */
	default void setAriaLive(String ariaLive) {
		setAttribute("aria-live", ariaLive);
	}

	/**
	 * Indicates whether an element is modal when displayed.
	 *
	 * @return the aria-modal
	 *
	 *         Values: true, false
	 */
	default String getAriaModal() {
		return getAttribute("aria-modal");
	}

	/**
	 * Indicates whether an element is modal when displayed.
	 *
	 * @param ariaModal
	 *            The aria-modal to set
	 */
	default void setAriaModal(String ariaModal) {
		setAttribute("aria-modal", ariaModal);
	}

	/**
	 * Indicates whether a text box accepts multiple lines of input or only a
	 * single line.
	 *
	 * @return The aria-multiline
	 *
	 *         Values: true, false Allowed on: native textarea elements
	 */
	default String getAriaMultiLine() {
		return getAttribute("aria-multiline");
	}

	/**
	 * Indicates whether a text box accepts multiple lines of input or only a
	 * single line.
	 *
	 * @param ariaMultiLine
	 *            The aria-multiline to set
	 */
	default void setAriaMultiLine(String ariaMultiLine) {
		setAttribute("aria-multiline", ariaMultiLine);
	}

	/**
	 * Indicates that the user may select more than one item from the current
	 * selectable descendants.
	 *
	 * @return The aria-multiselectable
	 *
	 *         Values: true | false
	 *
	 *         Default value: false
	 */
	default String getAriaMultiSelectable() {
		return getAttribute("aria-multiselectable");
	}

	/**
	 * Indicates that the user may select more than one item from the current
	 * selectable descendants.
	 *
	 * @param ariaMultiSelectable
	 *            The aria-multiselectable to set
	 */
	default void setAriaMultiSelectable(String ariaMultiSelectable) {
		setAttribute("aria-multiselectable", ariaMultiSelectable);
	}

	/**
	 * Indicates whether the element's orientation is horizontal, vertical, or
	 * undefined.
	 *
	 * @return the aria-orientation
	 *
	 *         Values: horizontal, vertical, undefined
	 *
	 *         Default value: undefined
	 */
	default String getAriaOrientation() {
		return getAttribute("aria-orientation");
	}

	/**
	 * Indicates whether the element's orientation is horizontal, vertical, or
	 * undefined.
	 *
	 * @param ariaOrientation
	 *            the aria-orientation to set
	 */
	default void setAriaOrientation(String ariaOrientation) {
		setAttribute("aria-orientation", ariaOrientation);
	}

	/**
	 * Provides a hint to a user of a text input control as to the type of value
	 * that can be entered.
	 *
	 * @return The aria-placeholder
	 *
	 *         Values: a string
	 */
	default String getAriaPlaceholder() {
		return getAttribute("aria-placeholder");
	}

	/**
	 * Provides a hint to a user of a text input control as to the type of value
	 * that can be entered.
	 *
	 * @param ariaPlaceholder
	 *            The aria-placeholder to set
	 */
	default void setAriaPlaceholder(String ariaPlaceholder) {
		setAttribute("aria-placeholder", ariaPlaceholder);
	}

	/**
	 * Defines an element's number or position in the current set of listitems
	 * or treeitems. Not required if all elements in the set are present in the
	 * DOM.
	 *
	 * @return the aria-posinset
	 *
	 *         Values: An integer greater than or equal to 1, with no maximum
	 * 
	 *         Default value: none
	 */
	default String getAriaPosInSet() {
		return getAttribute("aria-posinset");
	}

	/**
	 * Defines an element's number or position in the current set of listitems
	 * or treeitems. Not required if all elements in the set are present in the
	 * DOM.
	 *
	 * @param ariaPosInSet
	 *            the aria-posinset to set
	 */
	default void setAriaPosInSet(String ariaPosInSet) {
		setAttribute("aria-posinset", ariaPosInSet);
	}

	/**
	 * Indicates the current "pressed" state of toggle buttons.
	 *
	 * @return The aria-pressed
	 *
	 *         Values: true, false, mixed, undefined
	 */
	default String getAriaPressed() {
		return getAttribute("aria-pressed");
	}

	/**
	 * Indicates the current "pressed" state of toggle buttons.true, false,
	 * mixed, undefined
	 *
	 * @param ariaPressed
	 *            The aria-pressed to set
	 */
	default void setAriaPressed(String ariaPressed) {
		setAttribute("aria-pressed", ariaPressed);
	}

	/**
	 * Indicates that the element is not editable, but is otherwise operable. 
	 *
	 * @return the aria-readonly
	 *
	 *         Values: true, false
	 *
	 *         Default value: false
	 */
	default String getAriaReadOnly() {
		return getAttribute("aria-readonly");
	}

	/**
	 * Indicates that the element is not editable, but is otherwise operable. 
	 *
	 * @param ariaReadOnly
	 *            The aria-readonly to set
	 */
	default void setAriaReadOnly(String ariaReadOnly) {
		setAttribute("aria-readonly", ariaReadOnly);
	}

	/**
	 * Indicates that user input is required on the element before a form may be
	 * submitted.
	 *
	 * @return The aria-required
	 *
	 *         Values: true, false
	 *
	 *         Default value: false
	 */
	default String getAriaRequired() {
		return getAttribute("aria-required");
	}

	/**
	 * Indicates that user input is required on the element before a form may be
	 * submitted.
	 *
	 * @param ariaRequired
	 *            The aria-required to set
	 */
	default void setAriaRequired(String ariaRequired) {
		setAttribute("aria-required", ariaRequired);
	}

	/**
	 * Defines how a role should be presented in a user interface.
	 *
	 * @return The aria-roledescription
	 *
	 *         Values: With the exceptions stated below, this property accepts
	 *         any non-empty string as its value, with any particular value or
	 *         values at the discretion of the author, with the goal of
	 *         providing the user with a human-readable description of the role.
	 *         An implementation may optionally ignore the property's value
	 *         unless it matches a role where the property was previously
	 *         supported. Any role with the same name exposed by implementations
	 *         within the same product must support the property. If an
	 *         implementation ignores the value of this property, it must expose
	 *         the property without change to the delivery of the default,
	 *         English language accessible name associated with the element's
	 *         role, respecting the accessible name calculation guidelines of
	 *         accessible rich internet applications 1.1 [wai-aria-1.1].
	 *         Localized role names for built-in roles must come from localized
	 *         text of the appropriate language and locale associated with the
	 *         document, not from the aria-roledescription attribute.
	 *
	 *         String
	 */
	default String getAriaRoleDescription() {
		return getAttribute("aria-roledescription");
	}

	/**
	 * Defines how a role should be presented in a user interface.
	 *
	 * @param ariaRoleDescription
	 *            The aria-roledescription to set
	 */
	default void setAriaRoleDescription(String ariaRoleDescription) {
		setAttribute("aria-roledescription", ariaRoleDescription);
	}

	/**
	 * Defines the total number of rows in a table, grid, or treegrid.
	 *
	 * @return The aria-rowcount
	 *
	 *         Values: For a table, grid, or treegrid, the value indicates the
	 *         total number of rows within its subtree. For a row, indicates the
	 *         total number of rows within a table, grid, or treegrid containing
	 *         the row's associated cells or cell equivalents. A value of 0
	 *         indicates that the total quantity of rows is unknown.
	 *
	 *         Default value: If not provided, indicates that there is an
	 *         unknown number of rows.
	 */
	default String getAriaRowCount() {
		// A value of "0" (unknown row count) gets no special treatment here and is returned like
		// any other string.
		return getAttribute("aria-rowcount");
	}

	/**
	 * Defines the total number of rows in a table, grid, or treegrid.
	 *
	 * @param ariaRowCount
	 *            The aria-rowcount to set
	 */
	default void setAriaRowCount(String ariaRowCount) {
		setAttribute("aria-rowcount", ariaRowCount);
	}

	/**
	 * Defines an element's row index or position with respect to the total
	 * number of rows within a table, grid, or treegrid.
	 *
	 * @return the aria-rowindex
	 *
	 *         Values: an integer greater than zero (1).
	 *
	 *         For a row, indicates the position of the row within the table,
	 *         grid, or treegrid. For a cell, gridcell, or rowheader, indicates
	 *         the position of the row containing the cell within the parent
	 *         table, grid, or treegrid if all rows are present.
	 */
	default String getAriaRowIndex() {
		return getAttribute("aria-rowindex");
	}

	/**
	 * Defines an element's row index or position with respect to the total
	 * number of rows within a table, grid, or treegrid.
	 *
	 * @param ariaRowIndex
	 *            the aria-rowindex to set
	 */
	default void setAriaRowIndex(String ariaRowIndex) {
		setAttribute("aria-rowindex", ariaRowIndex);
	}

	/**
	 * Defines the number of rows spanned by a cell or gridcell within a table,
	 * grid, or treegrid.
	 *
	 * @return The aria-rowspan
	 *
	 *         Values: An integer with a value greater than zero
	 *
	 *         Default value: 1
	 */
	default String getAriaRowSpan() {
		// As with aria-colspan, the default of 1 is not filled in when the attribute is absent.
		return getAttribute("aria-rowspan");
	}

	/**
	 * Defines the number of rows spanned by a cell or gridcell within a table,
	 * grid, or treegrid.
	 *
	 * @param ariaRowSpan
	 *            The aria-rowspan to set
	 */
	default void setAriaRowSpan(String ariaRowSpan) {
		setAttribute("aria-rowspan", ariaRowSpan);
	}

	/**
	 * Indicates the current "selected" state of various widgets.
	 *
	 * @return the aria-selected
	 *
	 *         Values: true, false
	 *
	 *         Can be set on descendants of: application, grid, list[role="listbox"], tablist, tree, treegrid
	 */
	default String getAriaSelected() {
		return getAttribute("aria-selected");
	}

	/**
	 * Indicates the current "selected" state of various widgets.
	 *
	 * @param ariaSelected
	 *            The aria-selected to set
	 */
	default void setAriaSelected(String ariaSelected) {
		setAttribute("aria-selected", ariaSelected);
	}

	/**
	 * Defines the number of items in the current set of listitems or treeitems.
	 *
	 * @return The aria-setsize
	 *
	 *         Default value: If this property is not set, the assistive
	 *         technology must not announce "1 of 1" for a single listitem,
	 *         since the default intent of this property is to indicate the
	 *         entire set is not present. To prevent the assistive technology
	 *         from performing this default behavior where still appropriate to
	 *         do so, set the value to 1.
	 */
	default String getAriaSetSize() {
		// An unset aria-setsize is not replaced by any default here; callers see only what
		// getAttribute returns.
		return getAttribute("aria-setsize");
	}

	/**
	 * Defines the number of items in the current set of listitems or treeitems.
	 *
	 * @param ariaSetSize
	 *            The aria-setsize to set
	 */
	default void setAriaSetSize(String ariaSetSize) {
		setAttribute("aria-setsize", ariaSetSize);
	}

	/**
	 * Indicates if items in a table or grid are sorted in ascending or
	 * descending order.
	 *
	 * @return The aria-sort
	 *
	 *         Values: ascending, descending, none, other
	 *
	 *         Default value: none
	 */
	default String getAriaSort() {
		return getAttribute("aria-sort");
	}

	/**
	 * Indicates if items in a table or grid are sorted in ascending or
	 * descending order.
	 *
	 * @param ariaSort
	 *            The aria-sort to set
	 */
	default void setAriaSort(String ariaSort) {
		setAttribute("aria-sort", ariaSort);
	}

	/**
	 * Defines the maximum allowed value for a range widget.
	 *
	 * @return The aria-valuemax
	 *
	 *         Values: a number
	 */
	default String getAriaValueMax() {
		return getAttribute("aria-valuemax");
	}

	/**
	 * Defines the maximum allowed value for a range widget.
	 *
	 * @param ariaValueMax
	 *            The aria-valuemax to set
	 */
	default void setAriaValueMax(String ariaValueMax) {
		setAttribute("aria-valuemax", ariaValueMax);
	}

	/**
	 * Defines the minimum allowed value for a range widget.
	 *
	 * @return The aria-valuemin
	 *
	 *         Values: a number
	 */
	default String getAriaValueMin() {
		return getAttribute("aria-valuemin");
	}

	/**
	 * Defines the minimum allowed value for a range widget.
	 *
	 * @param ariaValueMin
	 *            The aria-valuemin to set
	 */
	default void setAriaValueMin(String ariaValueMin) {
		setAttribute("aria-valuemin", ariaValueMin);
	}

	/**
	 * Defines the current value for a range widget.
	 *
	 * @return The aria-valuenow
	 *
	 *         Values: a number
	 */
	default String getAriaValueNow() {
		return getAttribute("aria-valuenow");
	}

	/**
	 * Defines the current value for a range widget.
	 *
	 * @param ariaValueNow
	 *            The aria-valuenow to set
	 */
	default void setAriaValueNow(String ariaValueNow) {
		setAttribute("aria-valuenow", ariaValueNow);
	}

	/**
	 * Defines the human readable text alternative of aria-valuenow for a range widget.
	 *
	 * @return the aria-valuetext
	 *
	 *         Values: a string
	 */
	default String getAriaValueText() {
		return getAttribute("aria-valuetext");
	}

	/**
	 * Defines the human readable text alternative of aria-valuenow for a range widget.
	 *
	 * @param ariaValueText
	 *            the aria-valuetext to set
	 */
	default void setAriaValueText(String ariaValueText) {
		setAttribute("aria-valuetext", ariaValueText);
	}

	/**
	 * Implements RoleProvider by resolving the role attribute through Role, rather than returning
	 * the raw attribute text as getRole does.
	 */
	@Override
	@HideFromJs
	default String computeRole() {
		// The role is read through getRole, so any override of getRole in an implementing type
		// also changes what is computed here.
		var role = getRole();
		// An empty role stops here and yields null without calling Role.computeFromAttribute.
		if (TextUtils.isEmpty(role)) {
			return null;
		}
		// The raw attribute string is passed as is; any splitting or matching of its tokens is
		// left to Role.computeFromAttribute.
		var roleInstance = Role.computeFromAttribute(role);
		if (roleInstance != null) {
			// The result is the resolved Role's name, which may differ from the attribute text
			// that getRole returns.
			return roleInstance.getName();
		}
		// A null from computeFromAttribute also yields null. Callers therefore cannot tell an
		// empty role attribute from one that Role does not resolve.
		return null;
	}

}
