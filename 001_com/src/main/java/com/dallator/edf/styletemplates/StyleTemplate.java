/*
 * Describes one named, typed formatting template in a group, holding the TransformationSteps it
 * applies. It lazily creates a setter and a toggle FormattingAction through the group's container,
 * manager and tools. Each action it installs is registered with the group's editor kit and tied to
 * a ContextRequirement bound to the manager's context tracker factory. The group must be set
 * through setGroup before setAction runs, because setAction reads the editor kit from the group.
 * Replacing an action unbinds and removes the old one first.
 */
package com.dallator.edf.styletemplates;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.FormattingAction;
import com.dallator.util.SystemToolkit;

import java.util.Iterator;
import java.util.Set;

/**
 * The StyleTemplate encapsulates an action that is created using a
 * description of the TranformationSteps required to apply the desired
 * format on the current selection. A StyleTemplate is a container for
 * a description of an action and provides access to setter and toggle
 * actions that are supposed to act on the current selection applying
 * the given format (or remove it, respectively).
 * <br>
 *
 **/
public class StyleTemplate
{
    /*
    ** Definitions for interface
    */

    public static final String RO_STYLE_TEMPLATE_PROPERTY_NAME = "-ro-style-template";
    public static final String RO_STYLE_TEMPLATE_GROUP_PROPERTY_NAME = "-ro-style-template-group";
    static final String CONTEXT_PROPERTY_NAME = "-ro-style-template-context";
    static final String TOGGLE_ID_PROPERTY_NAME = "-ro-style-template-toggle-id";
    static final String SETTER_ID_PROPERTY_NAME = "-ro-style-template-setter-id";

    /** Attribute name to identify the attribute that contains class information in the XML document */
    public static final String ATTRIBUTE_IDENTIFIER_CLASS = "-ro-class-attribute-identifier";

    /**
     * isDefaultAction compares the name with the identifier constant below, not with this
     * "default" value.
     */
    public static final String RO_STYLE_TEMPLATE_NAME_VALUE_DEFAULT = "default";
    public static final String RO_STYLE_TEMPLATE_NAME_VALUE_DEFAULT_IDENTIFIER = "ro-style-template-default-action";


    public static final String RO_STYLE_TEMPLATE_TYPE_VALUE_NAME_DOCUMENT = "document";
    public static final String RO_STYLE_TEMPLATE_TYPE_VALUE_NAME_INLINE = "inline";
    public static final String RO_STYLE_TEMPLATE_TYPE_VALUE_NAME_INLINE_ELEMENT = "inline-element";
    public static final String RO_STYLE_TEMPLATE_TYPE_VALUE_NAME_PARAGRAPH = "paragraph";
    public static final String RO_STYLE_TEMPLATE_TYPE_VALUE_NAME_CONTAINER = "container";
    public static final String RO_STYLE_TEMPLATE_TYPE_VALUE_NAME_LIST = "list";
    public static final String RO_STYLE_TEMPLATE_TYPE_VALUE_NAME_TABLE = "table";
    public static final String RO_STYLE_TEMPLATE_TYPE_VALUE_NAME_TABLE_ROW = "table-row";
    public static final String RO_STYLE_TEMPLATE_TYPE_VALUE_NAME_TABLE_CELL = "table-cell";
    public static final String RO_STYLE_TEMPLATE_TYPE_VALUE_NAME_TABLE_CAPTION = "table-caption";
    public static final String RO_STYLE_TEMPLATE_TYPE_VALUE_NAME_EMPTY_BLOCK = "empty-block";

    /**
     * Type codes run from 0 to 11. isFullyDefined treats any value above UNKNOWN as a set type, so
     * 0 marks a template with no type yet.
     */
    public static final short RO_STYLE_TEMPLATE_TYPE_VALUE_UNKNOWN = 0;
    public static final short RO_STYLE_TEMPLATE_TYPE_VALUE_DOCUMENT = 1;
    public static final short RO_STYLE_TEMPLATE_TYPE_VALUE_INLINE = 2;
    public static final short RO_STYLE_TEMPLATE_TYPE_VALUE_INLINE_ELEMENT = 3;
    public static final short RO_STYLE_TEMPLATE_TYPE_VALUE_EMPTY_BLOCK = 4;
    public static final short RO_STYLE_TEMPLATE_TYPE_VALUE_PARAGRAPH = 5;
    public static final short RO_STYLE_TEMPLATE_TYPE_VALUE_CONTAINER = 6;
    public static final short RO_STYLE_TEMPLATE_TYPE_VALUE_LIST = 7;
    public static final short RO_STYLE_TEMPLATE_TYPE_VALUE_TABLE = 8;
    public static final short RO_STYLE_TEMPLATE_TYPE_VALUE_TABLE_ROW = 9;
    public static final short RO_STYLE_TEMPLATE_TYPE_VALUE_TABLE_CELL = 10;
    public static final short RO_STYLE_TEMPLATE_TYPE_VALUE_TABLE_CAPTION = 11;

    /**
     * The codes are listed in ascending order, so each entry's index equals its value (UNKNOWN at
     * 0 through TABLE_CAPTION at 11).
     */
    static final short[] TYPE_VALUES = new short[] { RO_STYLE_TEMPLATE_TYPE_VALUE_UNKNOWN, RO_STYLE_TEMPLATE_TYPE_VALUE_DOCUMENT,
                                                     RO_STYLE_TEMPLATE_TYPE_VALUE_INLINE, RO_STYLE_TEMPLATE_TYPE_VALUE_INLINE_ELEMENT,
                                                     RO_STYLE_TEMPLATE_TYPE_VALUE_EMPTY_BLOCK, RO_STYLE_TEMPLATE_TYPE_VALUE_PARAGRAPH,
                                                     RO_STYLE_TEMPLATE_TYPE_VALUE_CONTAINER, RO_STYLE_TEMPLATE_TYPE_VALUE_LIST,
                                                     RO_STYLE_TEMPLATE_TYPE_VALUE_TABLE, RO_STYLE_TEMPLATE_TYPE_VALUE_TABLE_ROW,
                                                     RO_STYLE_TEMPLATE_TYPE_VALUE_TABLE_CELL, RO_STYLE_TEMPLATE_TYPE_VALUE_TABLE_CAPTION
    };

    /*
    ** Class fields
    */

    private String name = null;
    private short type = RO_STYLE_TEMPLATE_TYPE_VALUE_UNKNOWN;
    private String groupName = null;
    /**
     * Stays null until setGroup. While it is null, getAction creates nothing and returns only what
     * is already cached.
     */
    private StyleTemplateGroup group = null;
    /**
     * setterId and toggleId are written through setId, and here they are read only by getId and
     * toString.
     */
    private String setterId = null;
    private String toggleId = null;

    /**
     * Holds strings, since toString casts each element to String when printing.
     */
    private Set contexts = null;
    /**
     * Created the first time an action of that kind is installed, then reused with each
     * replacement action.
     */
    private ContextRequirement toggleRequirement = null;
    private ContextRequirement setterRequirement = null;

    /** The base transformation this StyleTemplate is intended to effect */
    private TransformationSteps transformationSteps = null;
    /**
     * Cached actions. They are filled lazily by getAction, or directly through setAction.
     */
    private FormattingAction toggleAction = null;
    private FormattingAction setterAction = null;

    /*
    ** Class/instance operations
    */

    public StyleTemplate(String name, short type, String groupName, TransformationSteps transformationSteps)
    {
        this.name = name;
        this.type = type;
        this.groupName = groupName;
        this.transformationSteps = transformationSteps;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append(SystemToolkit.getSimpleClassName(getClass()));
        buffer.append("[");
        buffer.append(hashCode());
        buffer.append("] - name: \"");
        buffer.append(this.name);
        buffer.append("\"; group: \"");
        buffer.append(this.groupName);
        buffer.append("\"; type: ");
        buffer.append(this.type);
        // The contexts are printed afterwards, each wrapped as ["value"], followed by a comma.
        buffer.append("\"; toggle id: ");
        buffer.append(this.toggleId);
        buffer.append("\"; setter id: ");
        buffer.append(this.setterId);
        buffer.append("\"; context: \"");
        if (this.contexts != null)
        {
            Iterator iterator = this.contexts.iterator();
            while (iterator.hasNext())
            {
                buffer.append("[\"");
                buffer.append((String)iterator.next());
                buffer.append("\"], ");
            }
        }
        buffer.append("\"");
        return buffer.toString();
    }


    /**
     * Two different instances are equal when type, name and group name all match. This template's
     * name and group name must not be null, or getName().equals throws NullPointerException.
     */
    public boolean equals(Object anObject)
    {
        if (this == anObject)
        {
            return true;
        }
        if (anObject instanceof StyleTemplate)
        {
            StyleTemplate template = (StyleTemplate)anObject;
            return getType() == template.getType() && getName().equals(template.getName()) && getGroupName().equals(template.getGroupName());
        }

        return false;
    }

    public String getName()
    {
        return this.name;
    }

    public short getType()
    {
        return this.type;
    }

    public String getGroupName()
    {
        return this.groupName;
    }

    public StyleTemplateGroup getGroup()
    {
        return this.group;
    }

    void setGroup(StyleTemplateGroup group)
    {
        this.group = group;
    }

    public final TransformationSteps getTransformationSteps()
    {
        return this.transformationSteps;
    }

    public Set getContexts()
    {
        return this.contexts;
    }

    void setContexts(Set contexts)
    {
        this.contexts = contexts;
    }

    /**
     * The flag picks which stored id is returned: the toggle id when true, the setter id when
     * false.
     */
    String getId(boolean toggle)
    {
        return toggle ? this.toggleId : this.setterId;
    }

    /**
     * Stores the given id as the toggle id or the setter id, depending on the flag.
     */
    void setId(String groupId, boolean toggle)
    {
        if (toggle)
        {
            this.toggleId = groupId;
        }
        else
        {
            this.setterId = groupId;
        }
    }


    /**
     * For the default template a toggle request is ignored and the setter action is returned. If
     * the cached action is missing and a group is set, the tools create one, which is then
     * installed through setAction. For example, getAction(true) on the default template takes the
     * else branch and creates and caches a setter action.
     */
    public FormattingAction getAction(boolean toggle)
    {
        if (toggle && !isDefaultAction())
        {
            if (this.toggleAction == null && this.group != null)
            {
                // toggle is always true in this branch, so the toggle variant is created.
                setAction(this.group.getContainer().getManager().getTools().createTemplateAction(this, toggle), toggle);
            }
            return this.toggleAction;
        }
        else
        {
            if (this.setterAction == null && this.group != null)
            {
                setAction(this.group.getContainer().getManager().getTools().createTemplateAction(this, false), false);
            }
            return this.setterAction;
        }
    }

    /**
     * Reads the cache only: unlike getAction, it never creates an action and never redirects the
     * default template.
     */
    FormattingAction peekAction(boolean toggle)
    {
        if (toggle)
        {
            return this.toggleAction;
        }
        else
        {
            return this.setterAction;
        }
    }

    /**
     * Swaps in a new toggle or setter action. The old action's requirement is unbound and
     * detached, and the old action is removed from the editor kit. The new action is then stored;
     * if it is not null, its requirement is bound and the action is put into the kit. Passing null
     * only removes the current action. The group must not be null, since the editor kit comes from
     * it.
     */
    void setAction(FormattingAction action, boolean toggle)
    {
        XMLEditorKit kit = this.group.getEditorKit2();
        if (toggle)
        {
            if (this.toggleAction != null)
            {
                if (this.toggleRequirement != null)
                {
                    this.toggleRequirement.unbind();
                    // Detaching the action keeps the reused requirement from holding a reference
                    // to the action just removed.
                    this.toggleRequirement.setAction(null);
                }
                kit.removeAction(this.toggleAction);
            }

            this.toggleAction = action;

            if (this.toggleAction != null)
            {
                // The requirement is created once and afterwards only pointed at the new action,
                // so each kind keeps one requirement object.
                if (this.toggleRequirement == null)
                    this.toggleRequirement = new ContextRequirement(this.toggleAction);
                else
                    this.toggleRequirement.setAction(this.toggleAction);

                // Binding happens after the requirement holds the new action, so the tracker
                // factory links it to the right action.
                this.toggleRequirement.bind(getGroup().getContainer().getManager().getContextTrackerFactory());
                kit.putAction(this.toggleAction);
            }
        }
        else
        {
            if (this.setterAction != null)
            {
                if (this.setterRequirement != null)
                {
                    this.setterRequirement.unbind();
                    this.setterRequirement.setAction(null);
                }
                kit.removeAction(this.setterAction);
            }

            this.setterAction = action;

            if (this.setterAction != null)
            {
                if (this.setterRequirement == null)
                    this.setterRequirement = new ContextRequirement(this.setterAction);
                else
                    this.setterRequirement.setAction(this.setterAction);

                this.setterRequirement.bind(getGroup().getContainer().getManager().getContextTrackerFactory());
                kit.putAction(this.setterAction);
            }
        }
    }

    /**
     * Throws NullPointerException if the name is null.
     */
    boolean isDefaultAction()
    {
        return this.name.equals(RO_STYLE_TEMPLATE_NAME_VALUE_DEFAULT_IDENTIFIER);
    }

    /**
     * Requires a name, a group name, and either a type above UNKNOWN or the default identifier as
     * the name. For example, name "Bold" in group "g" with type 0 gives false, and the same with
     * type 2 gives true. Because && short-circuits, isDefaultAction runs only after the name is
     * known to be non-null and the type is 0.
     */
    public boolean isFullyDefined()
    {
        return getName() != null && getGroupName() != null && (this.type > RO_STYLE_TEMPLATE_TYPE_VALUE_UNKNOWN || isDefaultAction());
    }

    // type assessment methods

    public boolean isDocumentType()
    {
        return this.type == RO_STYLE_TEMPLATE_TYPE_VALUE_DOCUMENT;
    }

    public boolean isInlineType()
    {
        return this.type == RO_STYLE_TEMPLATE_TYPE_VALUE_INLINE;
    }

    public boolean isParagraphType()
    {
        return this.type == RO_STYLE_TEMPLATE_TYPE_VALUE_PARAGRAPH;
    }

    public boolean isContainerType()
    {
        return this.type == RO_STYLE_TEMPLATE_TYPE_VALUE_CONTAINER;
    }

    public boolean isListType()
    {
        return this.type == RO_STYLE_TEMPLATE_TYPE_VALUE_LIST;
    }

    public boolean isTableType()
    {
        return this.type == RO_STYLE_TEMPLATE_TYPE_VALUE_TABLE;
    }

    public boolean isTableRow()
    {
        return this.type == RO_STYLE_TEMPLATE_TYPE_VALUE_TABLE_ROW;
    }

    public boolean isTableCell()
    {
        return this.type == RO_STYLE_TEMPLATE_TYPE_VALUE_TABLE_CELL;
    }

    public boolean isTableCaption()
    {
        return this.type == RO_STYLE_TEMPLATE_TYPE_VALUE_TABLE_CAPTION;
    }

    public boolean isEmptyBlockType()
    {
        return this.type == RO_STYLE_TEMPLATE_TYPE_VALUE_EMPTY_BLOCK;
    }
}
