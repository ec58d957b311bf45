/*
 * Describes one template taken from a style rule: its name, numeric type, group name, attributes,
 * context sets, and toggle and setter ids. Once a group is assigned, getAction lazily asks the
 * group's manager chain for an action. setAction then swaps that action into the group's editor
 * kit, together with a ContextRequirement bound to the shared tracker factory. There are two
 * independent action slots, a contextual one and a plain one, each with its own requirement.
 * Equality rests on type, name and group name only.
 */
package com.dallator.edf.styletemplates;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.ListBackedAction;
import com.dallator.util.GeneralUtils;

import java.util.Iterator;
import java.util.Set;

/**
 * This class represents the data of one style rule useable as
 * template.
 */
public class StyleTemplate {

    public static final String CLASS_ATTRIBUTE_IDENTIFIER = "-ro-class-attribute-identifier";

    /**
     * The property definition identifier used to define style rules.
     */
    public static final String STYLE_TEMPLATE = "-ro-style-template";
    /**
     * The property definition identifier used to define the style group of a rule.
     */
    public static final String STYLE_TEMPLATE_GROUP = "-ro-style-template-group";
    /**
     * Property names for a rule's context, toggle id and setter id, visible only within the
     * package.
     */
    static final String STYLE_TEMPLATE_CONTEXT = "-ro-style-template-context";
    static final String STYLE_TEMPLATE_TOGGLE_ID = "-ro-style-template-toggle-id";
    static final String STYLE_TEMPLATE_SETTER_ID = "-ro-style-template-setter-id";
    public static final String DEFAULT_NAME = "default";
    /**
     * The template name marking the default action template.
     */
    public static final String DEFAULT_ACTION_NAME = "ro-style-template-default-action";
    public static final String DOCUMENT_CONTEXT = "document";
    public static final String INLINE_TYPE_NAME = "inline";
    public static final String INLINE_ELEMENT_TYPE_NAME = "inline-element";
    public static final String PARAGRAPH_TYPE_NAME = "paragraph";
    public static final String CONTAINER_TYPE_NAME = "container";
    public static final String LIST_TYPE_NAME = "list";
    public static final String TABLE_TYPE_NAME = "table";
    public static final String TABLE_ROW_TYPE_NAME = "table-row";
    public static final String TABLE_CELL_TYPE_NAME = "table-cell";
    public static final String TABLE_CAPTION_TYPE_NAME = "table-caption";
    public static final String EMPTY_BLOCK_TYPE_NAME = "empty-block";
    /**
     * Type codes run from 0 to 11; isValid treats the value 0 as no type.
     */
    public static final short TYPE_DEFAULT = 0;
    public static final short TYPE_PARAGRAPH = 1;
    public static final short TYPE_CONTAINER = 2;
    public static final short TYPE_INLINE_ELEMENT = 3;
    public static final short TYPE_INLINE = 4;
    public static final short TYPE_LIST = 5;
    public static final short TYPE_TABLE = 6;
    public static final short TYPE_TABLE_ROW = 7;
    public static final short TYPE_TABLE_CELL = 8;
    public static final short TYPE_TABLE_CAPTION = 9;
    public static final short TYPE_EMPTY_BLOCK = 10;
    public static final short TYPE_DOCUMENT = 11;
    /**
     * Listed in code order, so each value also equals its index: TYPE_VALUES[6] is TYPE_TABLE.
     */
    static final short[] TYPE_VALUES = {TYPE_DEFAULT, TYPE_PARAGRAPH, TYPE_CONTAINER, TYPE_INLINE_ELEMENT,
            TYPE_INLINE, TYPE_LIST, TYPE_TABLE, TYPE_TABLE_ROW, TYPE_TABLE_CELL, TYPE_TABLE_CAPTION, TYPE_EMPTY_BLOCK,
            TYPE_DOCUMENT};

    private String name = null;
    private short type = TYPE_DEFAULT;
    private String groupName = null;
    /**
     * Set through setGroup; it stays null until the template joins a group, and getAction creates
     * nothing while it is null.
     */
    private StyleTemplateGroup group = null;
    private String setterId = null;
    private String toggleId = null;
    private Set contexts = null;
    private Set notContexts = null;
    /**
     * Each action slot has its own requirement, created for the first non-null action and reused
     * for later ones.
     */
    private ContextRequirement contextRequirement = null;
    private ContextRequirement actionRequirement = null;
    private TemplateAttributes attributes = null;
    private ListBackedAction contextAction = null;
    private ListBackedAction action = null;

    public StyleTemplate(String name, short type, String group, TemplateAttributes attributes) {
        this.name = name;
        this.type = type;
        this.groupName = group;
        this.attributes = attributes;
    }

    /**
     * Lists context and not-context names as bracketed, quoted entries; a null set prints nothing
     * between the quotes.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        Iterator contextIter = null;
        String context = null;

        buffer.append(GeneralUtils.getClassSimpleName(getClass()));
        buffer.append("[");
        buffer.append(hashCode());
        buffer.append("] - name: \"");
        buffer.append(name);
        buffer.append("\"; group: \"");
        buffer.append(groupName);
        buffer.append("\"; type: ");
        buffer.append(type);
        buffer.append("\"; toggle id: ");
        buffer.append(toggleId);
        buffer.append("\"; setter id: ");
        buffer.append(setterId);
        buffer.append("\"; context: \"");
        if (contexts != null) {
            contextIter = contexts.iterator();
            while (contextIter.hasNext()) {
                context = (String) contextIter.next();
                buffer.append("[\"");
                buffer.append(context);
                buffer.append("\"], ");
            }
        }
        buffer.append("\"; not-context: \"");
        if (notContexts != null) {
            contextIter = notContexts.iterator();
            while (contextIter.hasNext()) {
                context = (String) contextIter.next();
                buffer.append("[\"");
                buffer.append(context);
                buffer.append("\"], ");
            }
        }
        buffer.append("\"");
        return buffer.toString();
    }

    /**
     * Two templates are equal when type, name and group name match, whatever their attributes,
     * contexts, ids or actions. For example, two paragraph templates named note in group main are
     * equal even with different attributes.
     */
    public boolean equals(Object obj) {
        boolean result;

        if (this == obj) {
            result = true;
        } else if (obj instanceof StyleTemplate) {
            StyleTemplate template = (StyleTemplate) obj;
            result = type == template.getType() && name.equals(template.getName())
                    && groupName.equals(template.getGroupName());
        } else {
            result = false;
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public short getType() {
        return type;
    }

    public String getGroupName() {
        return groupName;
    }

    public StyleTemplateGroup getGroup() {
        return group;
    }

    void setGroup(StyleTemplateGroup group) {
        this.group = group;
    }

    public final TemplateAttributes getAttributes() {
        return attributes;
    }

    public Set getContexts() {
        return contexts;
    }

    void setContexts(Set contexts) {
        this.contexts = contexts;
    }

    public Set getNotContexts() {
        return notContexts;
    }

    void setNotContexts(Set notContexts) {
        this.notContexts = notContexts;
    }

    /**
     * The flag picks the slot: true reads the toggle id, false the setter id; setId writes the
     * same way.
     */
    String getId(boolean toggle) {
        String result;

        if (toggle) {
            result = toggleId;
        } else {
            result = setterId;
        }
        return result;
    }

    void setId(String value, boolean toggle) {
        if (toggle) {
            toggleId = value;
        } else {
            setterId = value;
        }
    }

    /**
     * A contextual request for the default action template falls through to the plain slot, so
     * both requests return the same action. Otherwise the requested slot is filled on first use
     * through the tools of the group's manager chain. Without a group, the current slot value,
     * possibly null, is returned.
     */
    public ListBackedAction getAction(boolean contextual) {
        ListBackedAction result = null;

        if (contextual && isDefaultAction() == false) {
            if (contextAction == null && group != null) {
                setAction(group.getManager().getManager().getTools().createItemAction(this, contextual), contextual);
            }
            result = contextAction;
        } else {
            if (action == null && group != null) {
                setAction(group.getManager().getManager().getTools().createItemAction(this, false), false);
            }
            result = action;
        }
        return result;
    }

    /**
     * Reads a slot without creating anything.
     */
    ListBackedAction peekAction(boolean contextual) {
        if (contextual) {
            return contextAction;
        } else {
            return action;
        }

    }

    /**
     * Needs a group, since the kit comes from it. For the chosen slot, the old requirement is
     * unbound and detached and the old action removed from the kit before the new one is stored.
     * The new action's requirement is bound to the tracker factory before the action is put into
     * the kit. Passing null just clears the slot and leaves the requirement detached.
     */
    void setAction(ListBackedAction item, boolean contextual) {
        XMLEditorKit kit = group.getEditorKit();

        if (contextual) {
            if (contextAction != null) {
                if (contextRequirement != null) {
                    contextRequirement.unbind();
                    contextRequirement.setAction(null);
                }
                kit.removeAction(contextAction);
            }
            contextAction = item;
            if (contextAction != null) {
                if (contextRequirement == null) {
                    contextRequirement = new ContextRequirement(contextAction);
                } else {
                    contextRequirement.setAction(contextAction);
                }
                contextRequirement.bind(getGroup().getManager().getManager().getContextTrackerFactory());
                kit.putAction(contextAction);
            }
        } else {
            if (action != null) {
                if (actionRequirement != null) {
                    actionRequirement.unbind();
                    actionRequirement.setAction(null);
                }
                kit.removeAction(action);
            }
            action = item;
            if (action != null) {
                if (actionRequirement == null) {
                    actionRequirement = new ContextRequirement(action);
                } else {
                    actionRequirement.setAction(action);
                }
                actionRequirement.bind(getGroup().getManager().getManager().getContextTrackerFactory());
                kit.putAction(action);
            }
        }
    }

    /**
     * Compares the name alone against DEFAULT_ACTION_NAME.
     */
    boolean isDefaultAction() {
        return name.equals(DEFAULT_ACTION_NAME);
    }

    /**
     * Needs a name and a group name, then either a type above 0 or the default action name. A
     * paragraph template is valid, while a TYPE_DEFAULT template is valid only when named as the
     * default action.
     */
    public boolean isValid() {
        boolean result = false;

        if (getName() != null && getGroupName() != null) {
            result = getType() > 0 || isDefaultAction();
        }
        return result;
    }

    /**
     * Each of these predicates tests the type against exactly one code.
     */
    public boolean isTable() {
        return type == TYPE_TABLE;
    }

    public boolean isParagraph() {
        return type == TYPE_PARAGRAPH;
    }

    public boolean isContainer() {
        return type == TYPE_CONTAINER;
    }

    public boolean isList() {
        return type == TYPE_LIST;
    }

    public boolean isTableRow() {
        return type == TYPE_TABLE_ROW;
    }

    public boolean isTableCell() {
        return type == TYPE_TABLE_CELL;
    }

    public boolean isTableCaption() {
        return type == TYPE_TABLE_CAPTION;
    }

    public boolean isEmptyBlock() {
        return type == TYPE_EMPTY_BLOCK;
    }

    public boolean isDocument() {
        return type == TYPE_DOCUMENT;
    }

    public boolean isInline() {
        return type == TYPE_INLINE;
    }
}
