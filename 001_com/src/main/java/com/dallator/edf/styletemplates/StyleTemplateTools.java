/*
 * Turns the style template groups held by the manager's container into editor formatting actions.
 * The type codes 1 to 11 map to type strings in both directions. updateGroupDescriptor groups a
 * group's templates by type, builds a FormatDescriptor from the largest type group, and stores the
 * descriptor, the kind and a default-template flag on the group. The create*Action methods then
 * read that descriptor and kind, so a group must be updated before its actions are built; with
 * kind 0 or no descriptor they yield null. Generated action names come from a counter that all
 * groups handled by one instance share.
 */
package com.dallator.edf.styletemplates;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatDescriptorBuilder;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.xhtml.XHTMLEditorKit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class <code>StyleTemplateTools</code> provides tool methods to synchronize
 * with the style template model.
 */
public class StyleTemplateTools {
	
	/**
	 * Joined with the counter in ActionCreator, so the first generated action name is this prefix
	 * followed by "1", the next by "2", and so on.
	 */
	private static final String actionNamePrefix = "ro-style-template-action-";
	private StyleTemplateManager manager = null;
	
	private DescriptorCreator descriptorCreator = new DescriptorCreator();
	private ActionCreator actionCreator = new ActionCreator();
	
	
	/**
	 * The manager supplies the container whose groups the lookup methods scan, and the default
	 * action name that buildAction uses for empty formats.
	 */
	StyleTemplateTools(StyleTemplateManager manager) {
		super();
		this.manager = manager;
	}
	
	/**
	 * Returns a textual representation of the param type, or <code>null</code>
	 * if the type is unknown.
	 * @param type
	 * @return
	 */
	public static String getTypeString(short type) {
		// Reverse of parseTypeString over the same codes 1 to 11, so
		// parseTypeString(getTypeString(t)) == t for each of them; 0 and any other code give null.
		String string;
		switch(type) {
			case 1: {
				string = "document";
				break;
			}
			case 4: {
				string = "empty-block";
				break;
			}
			case 2: {
				string = "inline";
				break;
			}
			case 3: {
				string = "inline-element";
				break;
			}
			case 5: {
				string = "paragraph";
				break;
			}
			case 6: {
				string = "container";
				break;
			}
			case 7: {
				string = "list";
				break;
			}
			case 8: {
				string = "table";
				break;
			}
			case 9: {
				string = "table-row";
				break;
			}
			case 10: {
				string = "table-cell";
				break;
			}
			case 11: {
				string = "table-caption";
				break;
			}
			default: {
				string = null;
			}
		}
		return string;
	}
	
	/**
	 * Returns the type (as a short) for the given type-string. If type-string is
	 * illegal 0 is returned.
	 * @param typeString
	 * @return
	 */
	static short parseTypeString(String typeString) {
		// Matching ignores case, so "TABLE" and "table" both give 8; null or an unlisted string
		// leaves the result at 0, the same kind that updateGroupDescriptor stores for a group
		// without a descriptor.
		short type = 0;
		if (typeString != null) {
			if (typeString.equalsIgnoreCase("table")) {
				type = 8;
			} else if (typeString.equalsIgnoreCase("table-row")) {
				type = 9;
			} else if (typeString.equalsIgnoreCase("table-cell")) {
				type = 10;
			} else if (typeString.equalsIgnoreCase("table-caption")) {
				type = 11;
			} else if (typeString.equalsIgnoreCase("list")) {
				type = 7;
			} else if (typeString.equalsIgnoreCase("container")) {
				type = 6;
			} else if (typeString.equalsIgnoreCase("paragraph")) {
				type = 5;
			} else if (typeString.equalsIgnoreCase("inline")) {
				type = 2;
			} else if (typeString.equalsIgnoreCase("inline-element")) {
				type = 3;
			} else if (typeString.equalsIgnoreCase("empty-block")) {
				type = 4;
			} else if (typeString.equalsIgnoreCase("document")) {
				type = 1;
			}
		}
		return type;
	}
	
	
	/**
	 * Returns all <code>StyleTemplateGroup</code>s within the container of type
	 * <code>type</code> (see <code>getTypeString</code>), or <code>null</code>
	 * if there are none.
	 * @param type
	 * @return
	 */
	public List getGroupsByType(short type) {
		// Groups come back in the iteration order of the container's group map, not sorted by name
		// or kind.
		Collection groupMap = manager.getContainer().getStyleTemplateGroups().values();
		Iterator it = groupMap.iterator();

		// The list is created only on the first match, so a call with no match returns null rather
		// than an empty list and callers must check for null.
		List result = null;
		StyleTemplateGroup group;
		while(it.hasNext()) {
			group = (StyleTemplateGroup)it.next();
			if (group.getKind() == type) {
				if (result == null) {
					result = new ArrayList();
				}
				result.add(group);
			}
		}
		return result;
	}
	
	/**
	 * Returns all <code>StyleTemplateGroup</code>s within the container that contain
	 * or do not contain a default template action, or <code>null</code> if there
	 * are none.
	 * @param defaultActionIncluded
	 * @return
	 */
	public List getGroupsWithDefault(boolean defaultActionIncluded) {
		Collection groupMap = manager.getContainer().getStyleTemplateGroups().values();
		Iterator it = groupMap.iterator();

		List result = null;
		StyleTemplateGroup group;
		while(it.hasNext()) {
			group = (StyleTemplateGroup)it.next();
			// The non-short-circuit & and || together are true exactly when the group's flag
			// equals the argument, so passing false selects the groups without a default template.
			if ((group.isDefaultTemplateIncluded() & defaultActionIncluded) 
				|| (!group.isDefaultTemplateIncluded() & !defaultActionIncluded)) {
				if (result == null) {
					result = new ArrayList();
				}
				result.add(group);
			}
		}
		return result;
	}
	
	/**
	 * Returns a List that is built from the passed
	 * <code>StyleTemplateGroup</code>'s setter <code>FormattingAction</code>s,
	 * or <code>null</code> if the group provides no actions.<br/><br/>
	 * addDefaultSetting determines whether the default action of the group should
	 * be inserted at the start of the returned <code>List</code> or not.
	 * @param group
	 * @param addDefaultSetting
	 * @return
	 */
	public static List getSetterActions(StyleTemplateGroup group, boolean addDefaultSetting) {
		// false asks each template for its setter action rather than its command action.
		List result = getActions(group, false);
		// The group's default action is put at index 0 only if none of its templates is a default
		// template, which would already have supplied one. If no template yields an action, the
		// result is null and nothing is added even when addDefaultSetting is true.
		if (result != null && addDefaultSetting && !group.isDefaultTemplateIncluded()) {
			result.add(0, group.getDefaultAction());
		}
		return result;
	}
	
	/**
	 * Returns a List that is built from the passed
	 * <code>StyleTemplateGroup</code>'s toggle <code>FormattingAction</code>s,
	 * or <code>null</code> if the group provides no actions.
	 * @param group
	 * @return
	 */
	public static List getToggleActions(StyleTemplateGroup group) {
		List result = getActions(group, true);
		return result;
	}
	
	
	/**
	 * Returns a List that is built from the passed
	 * <code>StyleTemplateGroup</code>'s <code>FormattingAction</code>s, or
	 * <code>null</code> if none of its <code>StyleTemplate</code>s provides an
	 * action. The second parameter selects which action of each template is
	 * requested.
	 * @param group
	 * @param asCommandAction
	 * @return
	 */
	public static List getActions(StyleTemplateGroup group, boolean asCommandAction) {
		List result = null;
		FormattingAction action;
		// Templates whose action is null are skipped, so an index in the returned list need not
		// match the template's index in the group.
		for (int i=0; i<group.size(); i++) {
			action = group.get(i).getAction(asCommandAction);
			if (action != null) {
				if (result == null) {
					result = new ArrayList();
				}
				result.add(action);
			}
		}
		return result;
	}
	
	
	/**
	 * With no template and no format, buildAction gives the action command "LIVE" and a null
	 * command key; the group's kind alone picks the action class, and kind 0 yields null.
	 */
	FormattingAction createGroupAction(StyleTemplateGroup group) {
		return actionCreator.buildAction(group, null, null, false);
	}
	
	FormattingAction createEmptyGroupAction(StyleTemplateGroup group) {
		FormatDescriptor descriptor = group.getFormatDescriptor();
		if (descriptor != null) {
			// The empty format makes buildAction use the manager's default action name as the
			// action command.
			return actionCreator.buildAction(group, null, descriptor.getEmptyFormat(), false);
		} else {
			return null;
		}
	}
	
	FormattingAction createTemplateAction(StyleTemplate template, boolean isCommandAction) {
		StyleTemplateGroup group = template.getGroup();
		FormatDescriptor descriptor = group.getFormatDescriptor();
		if (descriptor != null) {
			// A default template used as a setter gets the empty format; as a command action it
			// looks up the format named after the template, like any other template.
			if (template.isDefaultAction() && !isCommandAction) {
				return actionCreator.buildAction(group, template, descriptor.getEmptyFormat(), isCommandAction);
			} else {
				// If the descriptor yields no format for this name, buildAction returns null
				// because a template is given without a format.
				return actionCreator.buildAction(group, template, descriptor.getFormat(template.getName()), isCommandAction);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Must be called again whenever the group's templates change, since the action builders read
	 * only the stored descriptor and kind.
	 */
	void updateGroupDescriptor(StyleTemplateGroup group) {
		DescriptorCreatorResult result = descriptorCreator.createDescriptorResult(group);
		if (result != null) {
			group.setFormatDescriptor(result.getDescriptor());
			group.setKind(result.getType());
			group.setDefaultTemplateIncluded(result.isDefaultActionIncluded());
		} else {
			// Reached for a group whose largest type bucket is null, such as an empty group; kind
			// 0 then makes every action builder return null.
			group.setFormatDescriptor((FormatDescriptor)null);
			group.setKind((short) 0);
			group.setDefaultTemplateIncluded(false);
		}
	}
	
	
	
	/**
	 * Class <code>ActionCreator</code> creates the formatting actions for a given
	 * <code>StyleTemplateGroup</code>.
	 */
	private class ActionCreator {
		
		
		private ActionCreator() {
			super();
		}
		
		
		/**
		 * A template action needs a format, while a group action, with template null, may have
		 * none.
		 */
		private FormattingAction buildAction(StyleTemplateGroup group, StyleTemplate template, Format format, boolean isCommandAction) {
			if (template != null) {
				if (format == null) {
					return null;
				}
			}
			Format groupFormat = group.getFormat();
			XHTMLEditorKit editorKit = (XHTMLEditorKit)group.getEditorKit2();
			String actionName = null;
			if (template != null) {
				// The template's own id for setter or command use is kept as the action name when
				// present; otherwise a fresh generated name is used.
				actionName = template.getId(isCommandAction);
			}
			if (actionName == null) {
				actionName = nextActionName();
			}
			String actionCommand;
			// An empty format selects the manager's default action name whatever the template is.
			if (format != null && format.isEmpty()) {
				actionCommand = manager.getDefaultActionName();
			} else {
				actionCommand = resolveActionName(template);
			}
			
			FormattingAction action = null;
			// The group's kind picks the toolkit action class; a kind outside 1 to 11 matches no
			// case and the method returns null.
			switch(group.getKind()) {
				case 5: {
					action = new BlockToolkit.BlockFormattingAction(actionName, true, editorKit, actionCommand, groupFormat, format, isCommandAction);
					break;
				}
				case 6: {
					action = new ContainerToolkit.ContainerFormattingAction(actionName, true, editorKit, actionCommand, groupFormat, format, isCommandAction);
					break;
				}
				case 1: {
					action = new XMLEditorKit.DocumentRootFormattingAction(actionName, true, editorKit, actionCommand, groupFormat, format, isCommandAction);
					break;
				}
				case 4: {
					action = new BlockToolkit.EmptyBlockFormattingAction(actionName, true, editorKit, actionCommand, groupFormat, format, isCommandAction);
					break;
				}
				case 2: {
					action = new InlineToolkit.InlineFormattingAction(actionName, true, editorKit, actionCommand, groupFormat, format, isCommandAction);
					break;
				}
				case 3: {
					action = new InlineToolkit.InlineElementFormattingAction(actionName, true, editorKit, actionCommand, groupFormat, format, isCommandAction);
					break;
				}
				case 7: {
					action = new ListToolkit.ListFormattingAction(actionName, true, editorKit, actionCommand, groupFormat, format, isCommandAction);
					break;
				}
				case 8: {
					action = new TableToolkit.TableFormattingAction(actionName, true, editorKit, actionCommand, groupFormat, format, isCommandAction);
					break;
				}
				case 9: {
					action = new TableToolkit.TableRowFormattingAction(actionName, true, editorKit, actionCommand, groupFormat, format, isCommandAction);
					break;
				}
				case 10: {
					action = new TableToolkit.TableCellFormattingAction(actionName, true, editorKit, actionCommand, groupFormat, format, isCommandAction);
					break;
				}
				case 11: {
					action = new TableToolkit.TableCaptionFormattingAction(actionName, true, editorKit, actionCommand, groupFormat, format, isCommandAction);
					break;
				}
			}
			if (action != null) {
				if (format != null) {
					// The command key is the format's value text, or null for a group action built
					// without a format.
					action.setActionCommandKey(format.getValueText());
				} else {
					action.setActionCommandKey(null);
				}
				if (template != null) {
					// Only template actions receive contexts; group actions keep whatever the
					// action class sets by default.
					action.setContexts(template.getContexts());
				}
			}
			return action;
		}
		
		
		/**
		 * Lives in the single ActionCreator of this tools instance and is never reset, so
		 * generated names do not repeat within one instance.
		 */
		private int actionCount = 0;
		
		private String nextActionName() {
			actionCount++;
			return actionNamePrefix + actionCount;
		}
		
		private String resolveActionName(StyleTemplate template) {
			if (template == null) {
				// Group-level actions, which have no template, get "LIVE" as their action command.
				return "LIVE";
			} else if (template.isDefaultAction()) {
				return manager.getDefaultActionName();
			} else {
				return template.getName();
			}
		}
		
		
	}
	
	
	/**
	 * Class <code>DescriptorCreator</code> encapsulates the logic to create
	 * <code>FormatDescriptor</code>s for <code>StyleTemplateGroup</code>s
	 * based on the contained <code>StyleTemplate</code>s. The templates are
	 * grouped by their type and the largest group is used to build the
	 * descriptor.
	 */
	private class DescriptorCreator {
		
		/**
		 * The <code>FormatDescriptorBuilder</code> used to create
		 * <code>FormatDescriptor</code>s.
		 */
		private FormatDescriptorBuilder builder = new FormatDescriptorBuilder();
		
		
		DescriptorCreator() {
			super();
		}
		
		
		DescriptorCreatorResult createDescriptorResult(StyleTemplateGroup group) {
			// Starts false and becomes true only when a default template sits in the chosen type
			// bucket; default templates of other types are not seen.
			DescriptorCreatorResult result = new DescriptorCreatorResult();
			result.setDefaultActionIncluded(false);
			List templates = groupTemplatesByType(group, result);
			if (templates != null) {
				StyleTemplate template;
				for (int i=0; i<templates.size(); i++) {
					template = (StyleTemplate)templates.get(i);
					if (!template.isDefaultAction()) {
						// Default templates add no format value; they only set the flag, and their
						// empty format comes from the descriptor.
						addTemplateProperties(template);
					} else {
						result.setDefaultActionIncluded(true);
					}
				}
				// The builder is a field reused for every group, so it is cleared right after the
				// descriptor is taken; otherwise one group's values would carry over into the
				// next.
				result.setDescriptor(builder.createDescriptor());
				builder.clearAll();
				return result;
			} else {
				return null;
			}
		}
		
		
		
		
		/**
		 * Each non-default template becomes one format value named after the template, holding its
		 * element name, its set-attribute pairs and its class values.
		 */
		private void addTemplateProperties(StyleTemplate template) {
			TransformationSteps steps = template.getTransformationSteps();
			
			// start new value
			builder.newFormatValue(template.getName());
			
			// set name
			String elementName = steps.getElementName();
			// A template that does not rename the element adds no name property.
			if (elementName != null) {
				builder.addNameProperty(elementName, false);
			}
			
			// add all setAttributes
			Map setAttributes = steps.getSetAttributeSettings();
			if (setAttributes != null) {
				Iterator it = setAttributes.entrySet().iterator();
				Map.Entry entry;
				while(it.hasNext()) {
					entry = (Map.Entry)it.next();
					builder.addAttributeProperty((String)entry.getKey(), (String)entry.getValue(), false, false);
				}
			}
			
			// add all addAttributeValues
			Map addAttributeValues = steps.getAddAttributeValueSettings();
			if (addAttributeValues != null) {
				// Only values stored under this exact key become class properties; values
				// collected for any other attribute name are left out of the descriptor.
				Set valueSet = (Set)addAttributeValues.get("-ro-class-attribute-identifier");
				if (valueSet != null) {
					if (valueSet.size() > 0) {
						Iterator it = valueSet.iterator();
						while(it.hasNext()) {
							builder.addClassProperty((String)it.next(), false);
						}
					}
				}
			}
		}
		
		
		
		private List groupTemplatesByType(StyleTemplateGroup group, DescriptorCreatorResult result) {
			List styleTemplates = group.getStyleTemplates();
			// Indexed directly by template type, so each getType() must lie between 0 and
			// TYPE_VALUES.length - 1 or the lookup throws.
			ArrayList[] countArray = new ArrayList[StyleTemplate.TYPE_VALUES.length];
			
			int maxCount = 0;
			short type = 0;
			
			for (int i=0; i<styleTemplates.size(); i++) {
				StyleTemplate template = (StyleTemplate)styleTemplates.get(i);
				short currentType = template.getType();
				
				ArrayList currentGroup = countArray[currentType];
				if (currentGroup == null) {
					currentGroup = new ArrayList();
					countArray[currentType] = currentGroup;
				}
				
				currentGroup.add(template);
				
				// The strict > keeps the type that first reached the top count. For types 5, 2, 2,
				// 5: type 5 leads with 1, type 2 reaches 2 at the third template, and the last 5
				// only ties at 2, so type 2 is chosen.
				if (currentGroup.size() > maxCount) {
					maxCount = currentGroup.size();
					type = currentType;
				}
			}
			
			// For an empty group the type stays 0 and countArray[0] is null, which makes
			// createDescriptorResult return null.
			result.setType(type);
			return countArray[type];
		}
		
		
	}
	
	
	/**
	 * Encapsulates the result of a createDescriptor operation.
	 */
	private class DescriptorCreatorResult {
		/**
		 * Holds what updateGroupDescriptor copies onto the group: the built descriptor, the chosen
		 * type as the group's kind, and the default flag.
		 */
		private FormatDescriptor descriptor;
		private short type;
		private boolean defaultActionIncluded;
		
		
		public FormatDescriptor getDescriptor() {
			return descriptor;
		}

		/**
		 * @param descriptor
		 */
		void setDescriptor(FormatDescriptor descriptor) {
			this.descriptor = descriptor;
		}

		public short getType() {
			return type;
		}

		/**
		 * @param type
		 */
		void setType(short type) {
			this.type = type;
		}

		
		public boolean isDefaultActionIncluded() {
			return defaultActionIncluded;
		}

		/**
		 * @param defaultActionIncluded
		 */
		void setDefaultActionIncluded(boolean defaultActionIncluded) {
			this.defaultActionIncluded = defaultActionIncluded;
		}

	}



	public StyleTemplateManager getManager() {
		return manager;
	}

}
