/*
 * Keeps the registered style templates both as one flat list and grouped by group name, and tells
 * listeners about each change. Templates enter through addTemplate or addTemplates and leave
 * through removeTemplate, removeTemplates or clearTemplates. The single-item methods fire one
 * event per template, while the list methods suppress those, fire one list event and apply each
 * touched group to the kit once. A group is created when its first accepted template arrives and
 * is dropped, with removeFromKit, once its last template is removed. Listeners are notified on the
 * calling thread in registration order.
 */
package com.dallator.edf.styletemplates;

import com.dallator.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class stores and manages access to the style templates and their
 * groups, and notifies registered listeners of added and removed
 * templates and groups.
 *
 * @see com.dallator.edf.styletemplates.StyleTemplate
 * @see com.dallator.edf.styletemplates.StyleTemplateGroup
 */
public class TemplateContainer {

    /**
     * Maps group name to group; its key set drives getGroupNames and it backs the read-only
     * getGroups view.
     */
    private HashMap groupsByName = null;
    /**
     * This and templatesView are lazily created read-only views that wrap the live collections, so
     * they reflect later changes.
     */
    private Map groups = null;
    /**
     * Holds all accepted templates in order of acceptance, independent of grouping; a displaced
     * template is taken out before its successor is appended.
     */
    private ArrayList templates = null;
    private List templatesView = null;
    /**
     * Created on the first addListener call; until then every fire method returns without building
     * an event.
     */
    private ArrayList listeners = null;

    private StyleTemplateManager manager;

    TemplateContainer(StyleTemplateManager manager) {
        this.manager = manager;

        templates = new ArrayList();
        groupsByName = new HashMap();
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(GeneralUtils.getClassSimpleName(getClass()));
        buffer.append(" [");
        buffer.append(hashCode());
        buffer.append("]\nTemplates: ");

        for (int i = 0; i < templates.size(); i++) {
            buffer.append("\n\t");
            buffer.append(templates.get(i));
        }
        return buffer.toString();
    }

    /**
     * ArrayList accepts duplicates, so a listener added twice is notified twice per change;
     * removeListener takes out one occurrence per call.
     */
    public boolean addListener(TemplateChangeListener changeListener) {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        return listeners.add(changeListener);
    }

    public boolean removeListener(TemplateChangeListener changeListener) {
        boolean result = false;

        if (listeners != null) {
            result = listeners.remove(changeListener);
        }
        return result;
    }

    private void fireTemplateEvent(StyleTemplate template, boolean added) {
        if (listeners != null) {
            dispatchEvent(new TemplateChange(template, added));
        }
    }

    private void fireGroupEvent(StyleTemplateGroup group, boolean added) {
        if (listeners != null) {
            dispatchEvent(new TemplateChange(group, added));
        }
    }

    private void fireListEvent(List templates, boolean added) {
        if (listeners != null) {
            dispatchEvent(new TemplateChange(templates, added));
        }
    }

    /**
     * Listeners are called by index in registration order, on the caller's thread.
     */
    private void dispatchEvent(TemplateChange change) {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                ((TemplateChangeListener) listeners.get(i)).onChange(change);
            }
        }
    }

    public void addTemplate(StyleTemplate template) {
        registerTemplate(template, true);
    }

    /**
     * Adds the given template if valid, registering it to its group.
     * If the group does not exist it is created. If it already exists,
     * the template is added to it.
     *
     * @param template the template added to the group, creating it if necessary.
     * @param fire     a flag to indicate if the event of adding the template has to be fired (<code>true</code>), or not.
     * @return the group of the template, or <code>null</code> if it was not added.
     */
    private StyleTemplateGroup registerTemplate(StyleTemplate template, boolean fire) {
        StyleTemplateGroup group = null;
        StyleTemplate dropped = null;
        String groupName = null;
        boolean eventFired = false;

        // Invalid templates are rejected outright, and null is returned without touching any
        // collection.
        if (template.isValid()) {
            groupName = template.getGroupName();
            group = (StyleTemplateGroup) groupsByName.get(groupName);
            // A new group is stored before addItem is called; its creation event is only
            // remembered here and fires after the template is in the flat list.
            if (group == null) {
                group = new StyleTemplateGroup(groupName, this);
                groupsByName.put(groupName, group);
                eventFired = true;
            }
            // The code reads addItem's result three ways: null means the group refused the
            // template, the template itself means it was simply added, and any other template is
            // one it displaced. A displaced template is removed from the flat list, and its
            // removal event fires even when fire is false.
            dropped = group.addItem(template, fire);
            if (dropped != null) {
                if (dropped != template) {
                    templates.remove(dropped);
                    fireTemplateEvent(dropped, false);
                }
                templates.add(template);
                // The group event is not governed by fire, so batch registration through
                // addTemplates still reports each newly created group.
                if (eventFired) {
                    fireGroupEvent(group, true);
                }
                if (fire) {
                    fireTemplateEvent(template, true);
                }
            } else {
                group = null;
            }
        }
        return group;
    }

    /**
     * Example: three accepted templates, two in group A and one in B, give a set of two groups, so
     * applyToKit runs twice. One list event follows, carrying the whole input list including any
     * rejected entries.
     */
    public void addTemplates(List templateList) {
        HashSet dirtyGroups = new HashSet();
        for (int i = 0; i < templateList.size(); i++) {
            StyleTemplateGroup group = registerTemplate((StyleTemplate) templateList.get(i), false);
            if (group != null) {
                dirtyGroups.add(group);
            }
        }
        Iterator groups = dirtyGroups.iterator();
        while (groups.hasNext()) {
            ((StyleTemplateGroup) groups.next()).applyToKit();
        }
        fireListEvent(templateList, true);
    }

    public void removeTemplate(StyleTemplate template) {
        detachTemplate(template, true);
    }

    /**
     * Removes the template from the container and its group if feasible.
     *
     * @param template the template to be removed.
     * @param fire     a flag to indicate if the event of removing the template has to be fired (<code>true</code>), or not.
     * @return the remaining group of the template, or <code>null</code>.
     */
    private StyleTemplateGroup detachTemplate(StyleTemplate template, boolean fire) {
        StyleTemplateGroup group = null;
        String groupName = template.getGroupName();
        group = (StyleTemplateGroup) groupsByName.get(groupName);

        if (group != null) {
            // The group removal event is sent while the group still holds its last template, so
            // listeners can still read it; the item is removed right after.
            if (group.getItemCount() == 1) {
                fireGroupEvent(group, false);
            }
            group.removeItem(template, fire);
            // An emptied group leaves both the name map and the kit, and null is returned so
            // callers skip re-applying it.
            if (group.getItemCount() == 0) {
                groupsByName.remove(groupName);
                group.removeFromKit();
                group = null;
            }
        }
        // The flat list is updated even when no group by that name exists.
        templates.remove(template);
        if (fire) {
            fireTemplateEvent(template, false);
        }
        return group;
    }

    public void removeTemplates(List templateList) {
        // The list event goes out before any template is detached, so listeners see every template
        // still registered. Per-template events are suppressed, while group removal events still
        // fire as groups empty.
        fireListEvent(templateList, false);

        HashSet dirtyGroups = new HashSet();
        for (int i = 0; i < templateList.size(); i++) {
            StyleTemplateGroup group = detachTemplate((StyleTemplate) templateList.get(i), false);
            if (group != null) {
                dirtyGroups.add(group);
            }
        }
        // Only groups that kept some templates are re-applied, once each.
        Iterator groups = dirtyGroups.iterator();
        while (groups.hasNext()) {
            ((StyleTemplateGroup) groups.next()).applyToKit();
        }
    }

    public void clearTemplates() {
        // A copy is passed because detachTemplate removes from templates while removeTemplates
        // iterates by index. With the live list [a, b, c], removing a at index 0 would shift b to
        // index 0, and the loop would next visit c, leaving b behind.
        removeTemplates((ArrayList) templates.clone());
    }

    /**
     * Returns null when no group has that name, otherwise whatever the group finds for the
     * template name.
     */
    public StyleTemplate findTemplate(String name, String groupName) {
        StyleTemplate result = null;
        StyleTemplateGroup group = (StyleTemplateGroup) groupsByName.get(groupName);

        if (group != null) {
            result = group.findItem(name);
        }
        return result;
    }

    public StyleTemplateGroup getGroup(String name) {
        return (StyleTemplateGroup) groupsByName.get(name);
    }

    /**
     * Builds a fresh array on each call, in the map's unspecified order.
     */
    public String[] getGroupNames() {
        return (String[]) ((String[]) groupsByName.keySet().toArray(new String[groupsByName.size()]));
    }

    public Map getGroups() {
        if (groups == null) {
            groups = Collections.unmodifiableMap(groupsByName);
        }
        return groups;
    }

    public List getTemplates() {
        if (templatesView == null) {
            templatesView = Collections.unmodifiableList(templates);
        }
        return templatesView;
    }

    StyleTemplateManager getManager() {
        return manager;
    }

    /**
     * Exactly one of template, group or templates is set, depending on the constructor used; added
     * tells an addition from a removal.
     */
    public class TemplateChange {

        private StyleTemplate template = null;
        private StyleTemplateGroup group = null;
        private List templates = null;
        private boolean added = false;

        public TemplateChange(StyleTemplate template, boolean added) {
            super();
            this.template = template;
            this.added = added;
        }

        public TemplateChange(StyleTemplateGroup group, boolean added) {
            super();
            this.group = group;
            this.added = added;
        }

        public TemplateChange(List templates, boolean added) {
            super();
            this.templates = templates;
            this.added = added;
        }

        public StyleTemplate getTemplate() {
            return template;
        }

        public StyleTemplateGroup getGroup() {
            return group;
        }

        public List getTemplates() {
            return templates;
        }

        public boolean isAdded() {
            return added;
        }

        /**
         * Reports the first non-null of template, group and templates, in that order; for a group
         * only its name and hash are printed.
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer();

            buffer.append(GeneralUtils.getClassSimpleName(getClass()));
            buffer.append("[");
            buffer.append(hashCode());
            buffer.append("] is add? ");
            buffer.append(added);
            buffer.append(" - ");
            if (template != null) {
                buffer.append("template: ");
                buffer.append(template);
            } else if (group != null) {
                buffer.append("group: ");
                buffer.append(group.getName());
                buffer.append("[");
                buffer.append(group.hashCode());
                buffer.append("]");
            } else if (templates != null) {
                buffer.append("templates: ");
                buffer.append(templates);
            }
            return buffer.toString();
        }
    }

    public interface TemplateChangeListener {

        void onChange(TemplateChange templateChange);
    }
}
