/*
 * Groups StyleTemplate items under one name and turns them into a single format registered in the
 * editor kit. addItem, replaceItem and removeItem keep items and itemNames in step and can call
 * applyToKit. applyToKit removes the previous format instance and actions from the kit, and asks
 * StyleTemplateTools to rebuild format and type from the items. It then registers a fresh format
 * instance with the toolkit chosen by type and creates an action for each item id. getAction
 * creates the group-level action lazily and removeFromKit removes it, while every kit operation
 * goes through the TemplateContainer.
 */
package com.dallator.edf.styletemplates;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.ListBackedAction;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class StyleTemplate2 {
    private String name;
    /**
     * Items in insertion order; a replaced item keeps its position.
     */
    private ArrayList items;
    private HashSet itemNames; // names of the items, so we can check quickly for duplicates
    private List cachedItems = null; // an unmodifiable version of the items list
    /**
     * Leads to the StyleTemplateManager and through it to the kit and tools; while it is null,
     * applyToKit does nothing.
     */
    TemplateContainer manager;
    private FormatBase format; // the mixed format built by the builder corresponds to the items
    private FormatValue formatInstance; // this is the live format instance in the editorKit
    private ListBackedAction action; // the live action, creating for the general property change, not for an individual template
    /**
     * Type code as listed by StyleTemplateTools.typeName, set from the majority item type when the
     * format is built. Codes outside 1 to 11, including 0, are not registered by the kit switches.
     */
    private short type = 0;

    StyleTemplate2(String g, TemplateContainer m) {
        items = new ArrayList();
        itemNames = new HashSet();
        name = g;
        manager = m;
    }

    /**
     * Keys on the item's name. A new name is appended and the item itself is returned. An existing
     * name is replaced in place and the old item is returned, so adding a second item named p to
     * [h1, p, em] gives [h1, new p, em] and returns the first p.
     */
    StyleTemplate addItem(StyleTemplate m, boolean apply) {
        StyleTemplate out;
        String key = m.getName();
        if (itemNames.contains(key)) {
            out = replaceItem(key, m, apply);
        } else {
            insertItem(items.size(), key, m, apply);
            out = m;
        }
        return out;
    }

    private StyleTemplate replaceItem(String g, StyleTemplate m, boolean apply) {
        // The key passed in is this same name, so findItem and itemNames agree; the lookup is
        // linear.
        StyleTemplate g2 = findItem(m.getName());
        int index = items.indexOf(g2);
        // Removed with apply false so that the kit is rebuilt at most once, by insertItem below.
        StyleTemplate out = removeItem(g2, false);
        // If removal did not take out the found item, nothing is inserted and null is returned.
        if ((out == null) || (out != g2)) return null;
        insertItem(index, g, m, apply);
        out = g2; // always return the old item
        return out;
    }

    /**
     * The item's group is set before the kit is rebuilt, so createItemAction can reach this group
     * through getGroup.
     */
    private void insertItem(int index, String g, StyleTemplate m, boolean apply) {
        items.add(index, m);
        m.setGroup(this);
        itemNames.add(g);
        if (apply) applyToKit();
        cachedItems = null;
    }

    /**
     * Returns the removed item, or null when it was not in the list. On success both of its action
     * slots and its group are cleared before its name is dropped.
     */
    StyleTemplate removeItem(StyleTemplate m, boolean apply) {
        boolean sense = items.remove(m);
        if (sense) {
            // true and false select the two action slots that applyToKit fills.
            m.setAction(null, true);
            m.setAction(null, false);
            m.setGroup(null);
            itemNames.remove(m.getName());
            if (apply) applyToKit();
            cachedItems = null;
            return m;
        } else {
            return null;
        }
    }

    // applies the templates
    void applyToKit() {
        // Without a container there is no kit to remove items from or apply them to.
        if (manager == null) return;
        // first remove any existing items from the kit
        removeFromKit();

        StyleTemplateTools tools = manager.getManager().getTools();
        // removeFromKit must run before this: it needs the old format and type to unregister the
        // old instance, and applyTemplate replaces both.
        tools.applyTemplate(this);
        // With no format, as for an empty group, nothing is registered and no item actions are
        // made.
        if (format == null) return;
        // A fresh instance on each apply; removeFromKit unregisters this exact object on the next
        // call.
        formatInstance = format.createDefaultFormat();
        XMLEditorKit k = getEditorKit4();

        // Each type code selects one registration call, and the matching switch in removeFromKit
        // must stay in step with this one.
        switch (type) {
            case 1:
                k.addDocumentRootFormat(formatInstance);
                break;
            case 2:
                k.getInlineToolkit().addInlineFormat(formatInstance);
                break;
            case 3:
                k.getInlineToolkit().addInlineElementFormat(formatInstance);
                break;
            case 4:
                k.getBlockToolkit().addEmptyBlockFormat(formatInstance);
                break;
            case 5:
                k.getBlockToolkit().addParagraphFormat(formatInstance);
                break;
            case 6:
                k.getContainerToolkit().addContainerFormat(formatInstance);
                break;
            case 7:
                k.getListToolkit().addListFormat(formatInstance);
                break;
            case 8:
                k.getTableToolkit().addTableFormat(formatInstance);
                break;
            case 9:
                k.getTableToolkit().addTableRowFormat(formatInstance);
                break;
            case 10:
                k.getTableToolkit().addTableCellFormat(formatInstance);
                break;
            case 11:
                k.getTableToolkit().addTableCaptionFormat(formatInstance);
                break;
        }

        // Item actions come from the kit manager's tools and only for slots whose id is set; an
        // item without ids keeps the null actions left by removeFromKit.
        StyleTemplateManager m = k.getStyleTemplateManager();
        StyleTemplateTools t = m.getTools();
        for (int i = 0; i < getItemCount(); i++) {
            StyleTemplate g = getItem(i);
            if (g.getId(true) != null) {
                ListBackedAction a = t.createItemAction(g, true);
                g.setAction(a, true);
            }
            if (g.getId(false) != null) {
                ListBackedAction a = t.createItemAction(g, false);
                g.setAction(a, false);
            }
        }
    }

    /**
     * Undoes applyToKit. It removes the group action so that getAction makes a new one, and clears
     * both item action slots. It then unregisters the format instance under the current type and
     * forgets the format and the instance.
     */
    void removeFromKit() {
        XMLEditorKit k = getEditorKit4();
        // applyToKit calls this only after its null check, so a kit is reachable through the
        // manager.
        k.removeAction(action);
        action = null;
        for (int i = 0; i < getItemCount(); i++) {
            StyleTemplate g = getItem(i);
            g.setAction(null, true);
            g.setAction(null, false);
        }
        if (format != null) {
            switch (type) {
                case 1:
                    k.removeDocumentRootFormat(formatInstance);
                    break;
                case 2:
                    k.getInlineToolkit().removeInlineFormat(formatInstance);
                    break;
                case 3:
                    k.getInlineToolkit().removeInlineElementFormat(formatInstance);
                    break;
                case 4:
                    k.getBlockToolkit().removeEmptyBlockFormat(formatInstance);
                    break;
                case 5:
                    k.getBlockToolkit().removeParagraphFormat(formatInstance);
                    break;
                case 6:
                    k.getContainerToolkit().removeContainerFormat(formatInstance);
                    break;
                case 7:
                    k.getListToolkit().removeListFormat(formatInstance);
                    break;
                case 8:
                    k.getTableToolkit().removeTableFormat(formatInstance);
                    break;
                case 9:
                    k.getTableToolkit().removeTableRowFormat(formatInstance);
                    break;
                case 10:
                    k.getTableToolkit().removeTableCellFormat(formatInstance);
                    break;
                case 11:
                    k.getTableToolkit().removeTableCaptionFormat(formatInstance);
                    break;
            }
        }
        formatInstance = null;
        format = null;
    }

    public String getName() {
        return name;
    }

    /**
     * Linear search by name; returns the first match, or null.
     */
    public StyleTemplate findItem(String g) {
        StyleTemplate out = null;
        for (int i = 0; i < items.size(); i++) {
            StyleTemplate j = (StyleTemplate) items.get(i);
            if (j.getName().equals(g)) {
                out = j;
                break;
            }
        }
        return out;
    }

    public StyleTemplate getItem(int index) {
        return (StyleTemplate) items.get(index);
    }

    public int getItemCount() {
        return items.size();
    }

    int indexOfItem(StyleTemplate j) {
        return items.indexOf(j);
    }

    /**
     * The view is built once and reused until an insert or removal resets it, and callers cannot
     * change items through it.
     */
    public List getItems() {
        if (cachedItems == null) {
            cachedItems = Collections.unmodifiableList(items);
        }
        return cachedItems;
    }

    TemplateContainer getManager() {
        return manager;
    }

    /**
     * Null without a container; callers that use the result directly need a container.
     */
    XMLEditorKit getEditorKit4() {
        XMLEditorKit out = null;
        if (manager != null) {
            out = manager.getManager().getEditorKit();
        }
        return out;
    }

    FormatBase getFormat() {
        return format;
    }

    void setFormat(FormatBase format) {
        this.format = format;
    }

    FormatValue getFormatInstance() {
        return formatInstance;
    }

    /**
     * Created once, put into the kit's action lookup and kept until removeFromKit drops it. Needs
     * a container.
     */
    public ListBackedAction getAction() {
        if (action == null) {
            StyleTemplateManager m = getManager().getManager();
            XMLEditorKit k = m.getEditorKit();
            StyleTemplateTools t = m.getTools();
            ListBackedAction a = t.createAction(this);
            k.putAction(a); // adds the action to lookup
            action = a;
        }
        return action;
    }

    /**
     * Returns the group action without creating one; null until getAction runs.
     */
    ListBackedAction getActionIfCreated() {
        return action;
    }

    short getType() {
        return type;
    }

    void setType(short type) {
        this.type = type;
    }

}
