/*
 * Keeps a named, ordered set of style templates with unique names, and registers one shared format
 * plus per-template actions with the editor kit. Adding or removing a template through
 * addTemplate, replaceTemplate and removeTemplate updates both the list and the name set. When an
 * update is requested, applyTemplates rebuilds everything. applyTemplates first calls clearFormats
 * to undo the previous registration, then obtains a fresh empty format, registers it in the
 * toolkit that the kind selects, and creates an action for each side of each template that has an
 * id. The live and default group actions are created lazily and put into the kit.
 */
package com.dallator.edf.styletemplates;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class StyleTemplateGroup {

	  private String name;
	  /**
	   * Ordered template list; the names of its entries are mirrored in templateNames, and both
	   * must change together.
	   */
	  private ArrayList templates;
	  /**
	   * Cached read-only view; it is reset to null after every change to templates and rebuilt on
	   * the next getStyleTemplates call.
	   */
	  private List templatesView = null;
	  private HashSet templateNames;
	  StyleTemplateContainer container;
	  private FormatDescriptor formatDescriptor;
	  private Format format;
	  private FormattingAction liveAction;
	  private FormattingAction defaultAction;
	  /**
	   * Picks the toolkit that receives the group format: 1 to 11 map to specific toolkits, and
	   * any other value (including the default 0) registers no format but still builds template
	   * actions.
	   */
	  private short kind = 0;
	  private boolean defaultTemplateIncluded = false;

	  StyleTemplateGroup(String name, StyleTemplateContainer container) {
		  templates = new ArrayList();
		  templateNames = new HashSet();
		  this.name = name;
		  this.container = container;
	  }

	  /**
		* adds the given StyleTemplate, replacing one of the same name
		* @param template StyleTemplate
		* @param withUpdate boolean
		* @return StyleTemplate
		*/
	  StyleTemplate addTemplate(StyleTemplate template, boolean withUpdate) {
		  String name = template.getName();
		  // A duplicate name does not append; the old template's slot is reused, so order is
		  // preserved.
		  if (templateNames.contains(name)) {
			  return replaceTemplate(name, template, withUpdate);
		  }
		  insertTemplateAt(templates.size(), name, template, withUpdate);
		  return template;
	  }

	  private StyleTemplate replaceTemplate(String name, StyleTemplate template,
			  boolean withUpdate) {
		  // Looks up by name, so the first template with that name is the one replaced.
		  StyleTemplate templateToReplace = getStyleTemplate(template.getName());
		  int position = templates.indexOf(templateToReplace);
		  StyleTemplate removedTemplate = removeTemplate(templateToReplace, false);
		  // Inserts only if the removal really took out the looked-up template; otherwise nothing
		  // is added and null is returned.
		  if (removedTemplate != null && removedTemplate == templateToReplace) {
			  insertTemplateAt(position, name, template, withUpdate);
			  return templateToReplace;
		  }
		  else {
			  return null;
		  }
	  }

	  private void insertTemplateAt(int position, String name, StyleTemplate template,
			  boolean withUpdate) {
		  // The name is added to the set after the list insert; a position beyond size throws
		  // before any state changes.
		  templates.add(position, template);
		  template.setGroup(this);
		  templateNames.add(name);
		  if (withUpdate) {
			  applyTemplates();
		  }
		  templatesView = null;
	  }

	  StyleTemplate removeTemplate(StyleTemplate template, boolean withUpdate) {
		  // Removal goes by list equality; a template not in the group leaves names and actions
		  // untouched and returns null.
		  if (templates.remove(template)) {
			  // Both action sides (true and false) are cleared and the group link is dropped
			  // before the name is freed.
			  template.setAction((FormattingAction) null, true);
			  template.setAction((FormattingAction) null, false);
			  template.setGroup((StyleTemplateGroup) null);
			  templateNames.remove(template.getName());
			  if (withUpdate) {
				  applyTemplates();
			  }
			  templatesView = null;
			  return template;
		  }
		  else {
			  return null;
		  }
	  }

	  void applyTemplates() {
		  if (this.container == null) {
			  return;
		  }
		  // Must run before the descriptor update, because it removes the previous format using
		  // the current kind and format and then nulls the descriptor.
		  clearFormats();
		  StyleTemplateManager manager = container.getManager();
		  manager.getTools().updateGroupDescriptor(this);
		  // The descriptor cleared above must be set again by updateGroupDescriptor; if it is
		  // still null, no format and no template actions are registered.
		  if (formatDescriptor == null) {
			  return;
		  }
		  this.format = formatDescriptor.getEmptyFormat();
		  XMLEditorKit kit = getEditorKit2();
		  switch (kind) {
			  case 1:
				  kit.addDocumentRootFormat(this.format);
				  break;
			  case 2:
				  kit.getInlineToolkit().addInlineFormat(this.format);
				  break;
			  case 3:
				  kit.getInlineToolkit().addInlineElementFormat(this.format);
				  break;
			  case 4:
				  kit.getBlockToolkit().addEmptyBlockFormat(this.format);
				  break;
			  case 5:
				  kit.getBlockToolkit().addParagraphFormat(this.format);
				  break;
			  case 6:
				  kit.getContainerToolkit().addContainerFormat(this.format);
				  break;
			  case 7:
				  kit.getListToolkit().addListFormat(this.format);
				  break;
			  case 8:
				  kit.getTableToolkit().addTableFormat(this.format);
				  break;
			  case 9:
				  kit.getTableToolkit().addTableRowFormat(this.format);
				  break;
			  case 10:
				  kit.getTableToolkit().addTableCellFormat(this.format);
				  break;
			  case 11:
				  kit.getTableToolkit().addTableCaptionFormat(this.format);
				  break;
			  default:
		  }
		  StyleTemplateTools tools = kit.getStyleTemplateManager().getTools();
		  // Each side gets an action only when the template has an id for that side; for example,
		  // a template with only getId(true) set gets just the true-side action.
		  for (int i = 0; i < size(); i++) {
			  StyleTemplate template = get(i);
			  if (template.getId(true) != null) {
			    template.setAction(tools.createTemplateAction(template, true), true);
			  }
			  if (template.getId(false) != null) {
				  template.setAction(tools.createTemplateAction(template, false), false);
			  }
		  }
	  }

	  void clearFormats() {
		  XMLEditorKit kit = getEditorKit2();
		  // Unregisters the lazily created live action so the next getLiveAction call builds and
		  // puts a new one.
		  kit.removeAction(this.liveAction);
		  liveAction = null;
		  for (int i = 0; i < size(); i++) {
			  StyleTemplate template = get(i);
			  template.setAction((FormattingAction) null, true);
			  template.setAction((FormattingAction) null, false);
		  }
		  // Removal uses the same kind switch as applyTemplates, so kind must not change between
		  // apply and clear, or the format is removed from the wrong toolkit.
		  if (this.formatDescriptor != null) {
			  switch (kind) {
				  case 1:
					  kit.removeDocumentRootFormat(this.format);
					  break;
				  case 2:
					  kit.getInlineToolkit().removeInlineFormat(this.format);
					  break;
				  case 3:
					  kit.getInlineToolkit().removeInlineElementFormat(this.format);
					  break;
				  case 4:
					  kit.getBlockToolkit().removeEmptyBlockFormat(this.format);
					  break;
				  case 5:
					  kit.getBlockToolkit().removeParagraphFormat(this.format);
					  break;
				  case 6:
					  kit.getContainerToolkit().removeContainerFormat(this.format);
					  break;
				  case 7:
					  kit.getListToolkit().removeListFormat(this.format);
					  break;
				  case 8:
					  kit.getTableToolkit().removeTableFormat(this.format);
					  break;
				  case 9:
					  kit.getTableToolkit().removeTableRowFormat(this.format);
					  break;
				  case 10:
					  kit.getTableToolkit().removeTableCellFormat(this.format);
					  break;
				  case 11:
					  kit.getTableToolkit().removeTableCaptionFormat(this.format);
					  break;
				  default:
			  }
		  }
		  this.format = null;
		  this.formatDescriptor = null;
	  }

	  public String getName() {
		  return this.name;
	  }

	  public StyleTemplate getStyleTemplate(String name) {
		  for (int i = 0; i < templates.size(); i++) {
			  StyleTemplate template = (StyleTemplate) templates.get(i);
			  // Linear scan returning the first name match; a null name throws on the first
			  // template.
			  if (template.getName().equals(name)) {
				  return template;
			  }
		  }
		  return null;
	  }

	  public StyleTemplate get(int position) {
		  return (StyleTemplate) templates.get(position);
	  }

	  public int size() {
		  return templates.size();
	  }

	  int indexOf(StyleTemplate template) {
		  return templates.indexOf(template);
	  }

	  public List getStyleTemplates() {
		  if (templatesView == null) {
			  templatesView = Collections.unmodifiableList(templates);
		  }
		  return templatesView;
	  }

	  StyleTemplateContainer getContainer() {
		  return container;
	  }

	  /**
	   * Returns null when the group is detached; clearFormats and applyTemplates depend on a
	   * container being present.
	   */
	  XMLEditorKit getEditorKit2() {
		  if (this.container != null) {
			  return container.getManager().getEditorKit();
		  }
		  else {
			  return null;
		  }
	  }

	  FormatDescriptor getFormatDescriptor() {
		  return formatDescriptor;
	  }

	  void setFormatDescriptor(FormatDescriptor formatDescriptor) {
		  this.formatDescriptor = formatDescriptor;
	  }

	  Format getFormat() {
		  return format;
	  }

	  public FormattingAction getLiveAction() {
		  // Created once and cached until clearFormats resets it; a detached group (null
		  // container) throws here.
		  if (liveAction == null) {
			  StyleTemplateContainer container = getContainer();
			  StyleTemplateManager manager = container.getManager();
			  XMLEditorKit kit = manager.getEditorKit();
			  liveAction = manager.getTools().createGroupAction(this);
			  kit.putAction(liveAction);
		  }
		  return liveAction;
	  }

	  FormattingAction peekLiveAction() {
		  return liveAction;
	  }

	  public FormattingAction getDefaultAction() {
		  // While a default template is included, the cached action is dropped and null is
		  // returned; it is rebuilt on a later call once the flag is cleared.
		  if (defaultTemplateIncluded) {
			  // no action: default group action is ignored if a default template is included
			  defaultAction = null;
		  }
		  else {
			  if (defaultAction == null) {
				  StyleTemplateContainer container = getContainer();
				  StyleTemplateManager manager = container.getManager();
				  XMLEditorKit kit = manager.getEditorKit();
				  defaultAction = manager.getTools().createEmptyGroupAction(this);
				  kit.putAction(defaultAction);
			  }
		  }
		  return defaultAction;
	  }

	  FormattingAction peekDefaultAction() {
		  return defaultAction;
	  }

	  short getKind() {
		  return kind;
	  }

	  void setKind(short kind) {
		  this.kind = kind;
	  }

	  public boolean isDefaultTemplateIncluded() {
		  return defaultTemplateIncluded;
	  }

	  void setDefaultTemplateIncluded(boolean defaultTemplateIncluded) {
		  this.defaultTemplateIncluded = defaultTemplateIncluded;
	  }

}
