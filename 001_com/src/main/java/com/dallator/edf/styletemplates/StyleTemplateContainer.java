/*
 * Stores style templates in a flat list and, by group name, in StyleTemplateGroups. It creates a
 * group when its first template arrives and drops it when its last one leaves. Adding and removing
 * go through internal methods. The single-template methods fire a per-template event. The batch
 * methods suppress those events, call applyTemplates once for each group that remains affected,
 * and fire one event for the whole list. Listeners are kept in registration order and notified in
 * that order.
 */
package com.dallator.edf.styletemplates;

import com.dallator.util.SystemToolkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The StyleTemplateContainer provides a specific repository for
 * StyleTemplates. It consists of a collection of StyleTemplateGroups
 * to provide more simple access (grouped management methods) and extra
 * handling for default actions.
 * <br>
 *
 **/
public class StyleTemplateContainer
{
    /*
    ** Interface definitions
    */

    public interface StyleTemplateContainerListener
    {
        /**
         * Called once for each add or remove event, on each registered listener.
         */
        public void containerChanged(StyleTemplateContainerEvent event);
    }

    /**
     * Each constructor fills exactly one of template, group or templates and leaves the other two
     * null. toString checks them in that order. The class is not static, so creating one needs a
     * container instance.
     */
    public class StyleTemplateContainerEvent
    {
        private StyleTemplate template = null;
        private StyleTemplateGroup group = null;
        private List templates = null;
        private boolean added = false;

        public StyleTemplateContainerEvent(StyleTemplate template, boolean added)
        {
            this.template = template;
            this.added = added;
        }

        public StyleTemplateContainerEvent(StyleTemplateGroup group, boolean added)
        {
            this.group = group;
            this.added = added;
        }

        public StyleTemplateContainerEvent(List templates, boolean added)
        {
            this.templates = templates;
            this.added = added;
        }

        public StyleTemplate getTemplate()
        {
            return this.template;
        }

        public StyleTemplateGroup getGroup()
        {
            return this.group;
        }

        public List getTemplates()
        {
            return this.templates;
        }

        public boolean isAdded()
        {
            return this.added;
        }

        public String toString()
        {
            StringBuffer buffer = new StringBuffer();

            buffer.append(SystemToolkit.getSimpleClassName(getClass()));
            buffer.append("[");
            buffer.append(hashCode());
            buffer.append("] is add? ");
            buffer.append(this.added);
            buffer.append(" - ");
            if (this.template != null) {
                buffer.append("template: ");
                buffer.append(this.template);
            }
            else if (this.group != null) {
                buffer.append("group: ");
                buffer.append(this.group.getName());
                buffer.append("[");
                buffer.append(this.group.hashCode());
                buffer.append("]");
            }
            else if (this.templates != null) {
                buffer.append("templates: ");
                buffer.append(this.templates);
            }

            return buffer.toString();
        }
    }

    /*
    ** Class fields
    */

    private HashMap groupsByName = null;
    /**
     * Read-only view over groupsByName, created on first request, so later changes to the map show
     * through it.
     */
    private Map unmodifiableGroups = null;
    /**
     * Flat list of accepted templates in the order they were added, kept alongside the groups.
     */
    private ArrayList templates = null;
    private List unmodifiableTemplates = null;
    /**
     * Created on the first addListener; while it is null, no event objects are created.
     */
    private ArrayList listeners = null;

    private StyleTemplateManager manager;

    /*
    ** Class/instance operations
    */

    StyleTemplateContainer(StyleTemplateManager manager)
    {
        this.manager = manager;
        this.templates = new ArrayList();
        this.groupsByName = new HashMap();
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append(SystemToolkit.getSimpleClassName(getClass()));
        buffer.append(" [");
        buffer.append(hashCode());
        buffer.append("]\n");

        buffer.append("Templates: ");
        for (int i=0; i<this.templates.size(); i++)
        {
            buffer.append("\n\t");
            buffer.append(this.templates.get(i));
        }

        return buffer.toString();
    }

    /**
     * Duplicates are allowed, so a listener added twice is notified twice. ArrayList.add returns
     * true.
     */
    public boolean addListener(StyleTemplateContainerListener listener)
    {
        if (this.listeners == null)
        {
            this.listeners = new ArrayList();
        }
        return this.listeners.add(listener);
    }

    /**
     * Removes only the first matching entry, and returns false when no listener was ever added.
     */
    public boolean removeListener(StyleTemplateContainerListener listener)
    {
        if (this.listeners != null)
        {
            return this.listeners.remove(listener);
        }
        else
        {
            return false;
        }
    }

    private void fireTemplateChanged(StyleTemplate template, boolean add)
    {
        if (this.listeners != null)
        {
            notifyListeners(new StyleTemplateContainerEvent(template, add));
        }
    }

    private void fireGroupChanged(StyleTemplateGroup group, boolean add)
    {
        if (this.listeners != null)
        {
            notifyListeners(new StyleTemplateContainerEvent(group, add));
        }
    }

    private void fireTemplatesChanged(List templates, boolean add)
    {
        if (this.listeners != null)
        {
            notifyListeners(new StyleTemplateContainerEvent(templates, add));
        }
    }

    /**
     * Loops by index and reads the size again on each pass, so listeners are called in
     * registration order.
     */
    private void notifyListeners(StyleTemplateContainerEvent event)
    {
        if (this.listeners != null)
        {
            for (int i=0; i<this.listeners.size(); i++)
            {
                ((StyleTemplateContainerListener)this.listeners.get(i)).containerChanged(event);
            }
        }
    }


    public void addTemplate(StyleTemplate template)
    {
        addTemplateInternal(template, true);
    }

    /**
     * A template that is not fully defined is ignored and null is returned. Otherwise its group is
     * looked up or created, and the group decides through addTemplate. A null result from the
     * group leaves the flat list unchanged, fires no events and returns null, even if a new group
     * was just stored in the map. A non-null result means the template was accepted.
     */
    private StyleTemplateGroup addTemplateInternal(StyleTemplate template, boolean clear)
    {
        boolean groupAdded = false;

        if (template.isFullyDefined())
        {
            String groupName = template.getGroupName();

            StyleTemplateGroup group = (StyleTemplateGroup)this.groupsByName.get(groupName);
            if (group == null)
            {
                group = new StyleTemplateGroup(groupName, this);
                this.groupsByName.put(groupName, group);
                groupAdded = true;
            }

            StyleTemplate oldTemplate = group.addTemplate(template, clear);
            if (oldTemplate != null)
            {
                // When the group returns a different template that it replaced, that template
                // leaves the flat list and a removal event fires even in batch mode.
                if (oldTemplate != template)
                {
                    this.templates.remove(oldTemplate);
                    fireTemplateChanged(oldTemplate, false);
                }

                this.templates.add(template);

                // The group-added event fires only after the template is accepted, and before the
                // template-added event.
                if (groupAdded) {
                    fireGroupChanged(group, true);
                }
                // In batch mode (clear false) the per-template added event is skipped, because
                // addTemplates fires one list event instead.
                if (clear) {
                    fireTemplateChanged(template, true);
                }

                return group;
            }
        }

        return null;
    }

    /**
     * Adds each template without per-template events, collects the distinct accepted groups in a
     * set, calls applyTemplates once for each, and then fires one added event carrying the whole
     * input list, including rejected entries.
     */
    public void addTemplates(List templates)
    {
        HashSet groups = new HashSet();
        StyleTemplate template = null;
        for (int i=0; i<templates.size(); i++)
        {
            template = (StyleTemplate)templates.get(i);
            StyleTemplateGroup group = addTemplateInternal(template, false);
            if (group != null)
            {
                groups.add(group);
            }
        }

        Iterator iterator = groups.iterator();
        while (iterator.hasNext())
        {
            ((StyleTemplateGroup)iterator.next()).applyTemplates();
        }

        fireTemplatesChanged(templates, true);
    }

    public void removeTemplate(StyleTemplate template)
    {
        removeTemplateInternal(template, true);
    }

    /**
     * Before removing, a group with exactly one entry fires its removed event, so listeners see it
     * while it is still filled. A group left empty is dropped from the map, its formats are
     * cleared, and null is returned, so batch removal does not call applyTemplates on it. The
     * template is taken out of the flat list even when no group exists for its name.
     */
    private StyleTemplateGroup removeTemplateInternal(StyleTemplate template, boolean clear)
    {
        StyleTemplateGroup group = null;

        String groupName = template.getGroupName();

        group = (StyleTemplateGroup)this.groupsByName.get(groupName);
        if (group != null)
        {
            if (group.size() == 1)
            {
                fireGroupChanged(group, false);
            }

            // disconnect the template from the group it might belong to
            group.removeTemplate(template, clear);
            if (group.size() == 0)
            {
                // last group entry removed
                this.groupsByName.remove(groupName);
                group.clearFormats();
                group = null;
            }
        }

        this.templates.remove(template);

        if (clear) {
            fireTemplateChanged(template, false);
        }

        return group;
    }

    /**
     * Unlike addTemplates, the list event fires before any template is removed, so listeners still
     * see the templates in place.
     */
    public void removeTemplates(List templates)
    {
        fireTemplatesChanged(templates, false);

        HashSet groups = new HashSet();

        StyleTemplate template = null;
        StyleTemplateGroup group = null;
        for (int i=0; i<templates.size(); i++)
        {
            template = (StyleTemplate)templates.get(i);
            group = removeTemplateInternal(template, false);
            if (group != null)
            {
                groups.add(group);
            }
        }

        Iterator iterator = groups.iterator();
        while (iterator.hasNext())
        {
            ((StyleTemplateGroup)iterator.next()).applyTemplates();
        }
    }

    public void clear()
    {
        // A copy is passed because removing each template changes this.templates while
        // removeTemplates walks its argument by index; walking the live list would skip every
        // other entry.
        removeTemplates((ArrayList)this.templates.clone());
    }

    /**
     * Returns null when no group has that name or the group holds no matching template.
     */
    public StyleTemplate getStyleTemplate(String templateName, String groupName)
    {
        StyleTemplate template = null;

        StyleTemplateGroup group = (StyleTemplateGroup)this.groupsByName.get(groupName);
        if (group != null)
        {
            template = group.getStyleTemplate(templateName);
        }

        return template;
    }

    public StyleTemplateGroup getStyleTemplateGroup(String groupName)
    {
        return (StyleTemplateGroup)this.groupsByName.get(groupName);
    }

    /**
     * Names come in HashMap key order, which is not the order the groups were added.
     */
    public String[] getStyleTemplateGroupNames()
    {
        return (String[])this.groupsByName.keySet().toArray(new String[this.groupsByName.size()]);
    }

    public Map getStyleTemplateGroups()
    {
        if (this.unmodifiableGroups == null)
        {
            this.unmodifiableGroups = Collections.unmodifiableMap(this.groupsByName);
        }

        return this.unmodifiableGroups;
    }

    /**
     * Read-only live view over the flat list, created on first request and reused afterwards.
     */
    public List getStyleTemplates()
    {
        if (this.unmodifiableTemplates == null)
        {
            this.unmodifiableTemplates = Collections.unmodifiableList(this.templates);
        }
        return this.unmodifiableTemplates;
    }

    StyleTemplateManager getManager()
    {
        return this.manager;
    }
}
