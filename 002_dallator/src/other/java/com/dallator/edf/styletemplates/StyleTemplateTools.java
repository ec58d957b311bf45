/*
 * Builds formats and editor actions for style template groups. applyTemplate uses the inner
 * FormatBuilder to pick the most common item type in a group and fold that type's non-default
 * items into one FormatBase. It then stores the format and type on the group. createAction,
 * createFormatAction and createItemAction go through the ActionFactory, which picks the action
 * class by the group's type. The factory names each action from the item's id or from a generated
 * counter name, and static helpers convert type codes and names and collect item actions.
 */
package com.dallator.edf.styletemplates;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.ListBackedAction;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatValue;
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

public class StyleTemplateTools {
    /**
     * Prefix for generated action ids, followed by a counter starting at 1, as in
     * ro-style-template-action-1 and ro-style-template-action-2.
     */
    private static final String ACTION_NAME_PREFIX = "ro-style-template-action-";
    private StyleTemplateManager styleTemplateManager;
    /**
     * Holds one shared com.dallator.edf.format.FormatBuilder, so every group built by this
     * instance goes through the same store.
     */
    private FormatBuilder formatBuilder = new FormatBuilder();

    StyleTemplateTools(StyleTemplateManager styleTemplateManager) {
        this.styleTemplateManager = styleTemplateManager;
    }

    /**
     * Maps the codes 1 to 11 used by StyleTemplate2 and the kit switches to names; any other code,
     * including 0, gives null.
     */
    public static String typeName(short type) {
        switch (type) {
            case 1:
                return "document";
            case 2:
                return "inline";
            case 3:
                return "inline-element";
            case 4:
                return "empty-block";
            case 5:
                return "paragraph";
            case 6:
                return "container";
            case 7:
                return "list";
            case 8:
                return "table";
            case 9:
                return "table-row";
            case 10:
                return "table-cell";
            case 11:
                return "table-caption";
        }
        return null;
    }

    /**
     * Inverse of typeName, ignoring case, so Table-Row gives 9. A null or unknown name gives 0,
     * which no switch registers.
     */
    static short typeCode(String typeName) {
        if (typeName != null) {
            if (typeName.equalsIgnoreCase("table")) {
                return 8;
            }
            if (typeName.equalsIgnoreCase("table-row")) {
                return 9;
            }
            if (typeName.equalsIgnoreCase("table-cell")) {
                return 10;
            }
            if (typeName.equalsIgnoreCase("table-caption")) {
                return 11;
            }
            if (typeName.equalsIgnoreCase("list")) {
                return 7;
            }
            if (typeName.equalsIgnoreCase("container")) {
                return 6;
            }
            if (typeName.equalsIgnoreCase("paragraph")) {
                return 5;
            }
            if (typeName.equalsIgnoreCase("inline")) {
                return 2;
            }
            if (typeName.equalsIgnoreCase("inline-element")) {
                return 3;
            }
            if (typeName.equalsIgnoreCase("empty-block")) {
                return 4;
            }
            if (typeName.equalsIgnoreCase("document")) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Returns null, not an empty list, when no group in the container has the type.
     */
    public List findItemsByType(short type) {
        TemplateContainer group = styleTemplateManager.getContainer();
        List out = null;
        for (StyleTemplate2 item : (Collection<StyleTemplate2>) group.getGroups().values()) {
            if (item.getType() == type) {
                if (out == null) {
                    out = new ArrayList();
                }
                out.add(item);
            }
        }
        return out;
    }

    public static List getActions(StyleTemplate2 i) {
        return collectActions(i, false);
    }

    public static List getLiveActions(StyleTemplate2 i) {
        return collectActions(i, true);
    }

    /**
     * Collects each item's action for the live or non-live slot, in item order; returns null when
     * no item has one.
     */
    public static List collectActions(StyleTemplate2 i, boolean live) {
        List out = null;
        for (int j = 0; j < i.getItemCount(); j++) {
            StyleTemplate g = i.getItem(j);
            ListBackedAction a = g.getAction(live);
            if (a != null) {
                if (out == null) {
                    out = new ArrayList();
                }
                out.add(a);
            }
        }
        return out;
    }

    /**
     * Group-level action: with no item and no value, buildAction names it LIVE and gives it a
     * generated id and a null command value.
     */
    ListBackedAction createAction(StyleTemplate2 i) {
        return actionFactory.buildAction(i, null, null, false);
    }

    /**
     * Null when the group has no format, as before applyToKit or after removeFromKit.
     */
    ListBackedAction createFormatAction(StyleTemplate2 i) {
        FormatBase f = i.getFormat();
        ListBackedAction out = null;
        if (f != null) {
            out = actionFactory.buildAction(i, null, f.createDefaultFormat(), false);
        }
        return out;
    }

    /**
     * A non-live default item gets the format's default value, and any other item gets the value
     * built from its name. If that value is null, buildAction returns null and the slot stays
     * empty; without a group format the result is also null.
     */
    ListBackedAction createItemAction(StyleTemplate g, boolean live) {
        StyleTemplate2 i = g.getGroup();
        ListBackedAction out = null;
        FormatBase f = i.getFormat();
        if (f != null) {
            if (g.isDefaultAction() && !live) {
                out = actionFactory.buildAction(i, g, f.createDefaultFormat(), live);
            } else {
                out = actionFactory.buildAction(i, g, f.fromValue(g.getName()), live);
            }
        }
        return out;
    }

    /**
     * A null result, for an empty group, resets the format to null and the type to 0, so
     * applyToKit registers nothing.
     */
    void applyTemplate(StyleTemplate2 i) {
        BuildResult r = formatBuilder.buildTemplateResult(i);
        if (r != null) {
            i.setFormat(r.getFormat());
            i.setType(r.getType());
        } else {
            i.setFormat(null);
            i.setType((short) 0);
        }
    }

    /**
     * Holds the counter behind generated action names; there is one factory per tools instance.
     */
    private ActionFactory actionFactory = new ActionFactory();

    public StyleTemplateManager getManager() {
        return styleTemplateManager;
    }

    private class ActionFactory {
        private int counter = 0;

        private ActionFactory() {
        }

        /**
         * Returns null when an item is given without a value, and also when the group type is
         * outside 1 to 11. The kit is cast to XHTMLEditorKit, so a kit of another class makes this
         * throw ClassCastException.
         */
        private ListBackedAction buildAction(StyleTemplate2 i, StyleTemplate g, FormatValue v, boolean live) {
            if ((g != null) && (v == null)) return null;
            ListBackedAction out = null;
            FormatValue f = i.getFormatInstance();
            XHTMLEditorKit k = (XHTMLEditorKit) i.getEditorKit4();
            String id = null;
            // The item's own id for this slot wins; otherwise a new counter name is drawn.
            if (g != null) id = g.getId(live);
            if (id == null) id = nextActionName();
            String action = null;
            // An empty value gets the manager's default action name; otherwise defaultActionName
            // decides, which gives LIVE for a group action.
            if ((v != null) && (v.isEmpty())) {
                action = styleTemplateManager.getDefaultActionName();
            } else {
                action = defaultActionName(g);
            }
            // Every case passes the same arguments: f is the group's live format instance and v is
            // the value this action applies.
            switch (i.getType()) {
                case 1:
                    out = new XMLEditorKit.DocumentRootFormatAction(id, true, k, action, f, v, live); //DOCUMENT_LEVEL_FORMAT
                    break;
                case 3:
                    out = new InlineToolkit.InlineElementFormatAction(id, true, k, action, f, v, live); //INLINE_ELEMENT_FORMAT
                    break;
                case 2:
                    out = new InlineToolkit.InlineFormatAction(id, true, k, action, f, v, live); //INLINE_FORMAT
                    break;
                case 4:
                    out = new BlockToolkit.EmptyBlockFormatAction(id, true, k, action, f, v, live); //EMPTY_BLOCK_FORMAT
                    break;
                case 5:
                    out = new BlockToolkit.ParagraphFormatAction(id, true, k, action, f, v, live); //PARAGRAPH_FORMAT
                    break;
                case 6:
                    out = new ContainerToolkit.ContainerFormatAction(id, true, k, action, f, v, live); //CONTAINER_LEVEL_FORMAT
                    break;
                case 7:
                    out = new ListToolkit.ListFormatAction(id, true, k, action, f, v, live); //LIST_LEVEL_FORMAT
                    break;
                case 8:
                    out = new TableToolkit.TableFormatAction(id, true, k, action, f, v, live); //TABLE_LEVEL_FORMAT
                    break;
                case 9:
                    out = new TableToolkit.TableRowFormatAction(id, true, k, action, f, v, live); //TABLE_ROW_LEVEL_FORMAT
                    break;
                case 10:
                    out = new TableToolkit.TableCellFormatAction(id, true, k, action, f, v, live); //TABLE_CELL_LEVEL_FORMAT
                    break;
                case 11:
                    out = new TableToolkit.TableCaptionFormatAction(id, true, k, action, f, v, live); //TABLE_CAPTION_LEVEL_FORMAT
                    break;
            }
            // The command value is the value's text, or null for a group action; item actions also
            // take the item's contexts and not-contexts as element sets.
            if (out != null) {
                if (v != null) {
                    out.setActionCommandValue(v.getValueText());
                } else {
                    out.setActionCommandValue((String) null);
                }
                if (g != null) {
                    out.setElementSet(g.getContexts());
                    out.setSecondaryElementSet(g.getNotContexts());
                }
            }
            return out;
        }

        /**
         * The counter is incremented before use, so the first name ends in 1.
         */
        private String nextActionName() {
            counter++;
            return ACTION_NAME_PREFIX + counter;
        }

        /**
         * A null item gives LIVE, a default item gives the manager's default name, and any other
         * item gives its own name.
         */
        private String defaultActionName(StyleTemplate g) {
            if (g == null) return "LIVE";
            if (g.isDefaultAction()) {
                return styleTemplateManager.getDefaultActionName();
            } else {
                return g.getName();
            }
        }

    } // end class ActionFactory

// format build methods --------------------------------------------------------------------------------------------- //

    private class FormatBuilder {
        /**
         * Accumulates entries across applyItem calls; build() turns them into a FormatBase.
         */
        private com.dallator.edf.format.FormatBuilder formatStore = new com.dallator.edf.format.FormatBuilder();


        FormatBuilder() {

        }

        /**
         * Only items of the majority type chosen by groupItems go into the format; default items
         * are skipped but set the flag. Returns null only when groupItems does, which happens when
         * the group has no items.
         */
        BuildResult buildTemplateResult(StyleTemplate2 i) {
            BuildResult out = new BuildResult();
            out.setFlag(false);
            List g = groupItems(i, out);
            if (g != null) {
                for (int j = 0; j < g.size(); j++) {
                    StyleTemplate r = (StyleTemplate) g.get(j);
                    if (!r.isDefaultAction()) {
                        applyItem(r);
                    } else {
                        out.setFlag(true);
                    }
                }
                // build() is called once per group, after all items have been added.
                FormatBase f = formatStore.build();
                formatStore.hasHigherFlags();
                out.setFormat(f);
                return out;
            }
            return null;
        }

        /**
         * Adds one item's attributes under its name. The class attribute becomes a simple entry,
         * each plain attribute a pair, and each value of the -ro-class-attribute-identifier multi
         * attribute a single entry, all with flags false.
         */
        private void applyItem(StyleTemplate r) {
            TemplateAttributes at = r.getAttributes();
            formatStore.setPropertyName(r.getName());
            String cls = at.getClassAttribute();
            if (cls != null) {
                formatStore.addSimpleWithFlag(cls, false);
            }
            // add attribute pairs
            Map p = at.getAttributes();
            if (p != null) {
                Iterator i = p.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry e = (Map.Entry) i.next();
                    formatStore.addPairWithFlags((String) e.getKey(), (String) e.getValue(), false, false);
                }
            }
            // add multi attributes
            p = at.getMultiAttributes();
            if (p != null) {
                // Only this key of the multi attributes is read; other keys are ignored.
                Set s = (Set) p.get("-ro-class-attribute-identifier");
                if ((s != null) && (s.size() > 0)) {
                    Iterator i = s.iterator();
                    while (i.hasNext()) {
                        String v = (String) i.next();
                        formatStore.addSingleWithFlag(v, false);
                    }
                }
            }
        }

        /**
         * Buckets items by type, returns the largest bucket and stores its type in r. On a tie the
         * type that reached the count first wins: with types 5, 2, 2, 5, type 2 reaches count 2
         * first and wins. A type code at or above TYPE_VALUES.length throws
         * ArrayIndexOutOfBoundsException, and an empty group returns null with type 0.
         */
        private List groupItems(StyleTemplate2 i, BuildResult r) {
            List l = i.getItems();
            ArrayList byType[] = new ArrayList[StyleTemplate.TYPE_VALUES.length];
            int maxCount = 0;
            short maxIndex = 0;
            for (int j = 0; j < l.size(); j++) {
                StyleTemplate g = (StyleTemplate) l.get(j);
                short type = g.getType();
                ArrayList a = byType[type];
                if (a == null) {
                    a = new ArrayList();
                    byType[type] = a;
                }
                a.add(g);
                // The strict greater-than keeps the earlier type on ties.
                if (a.size() > maxCount) {
                    maxCount = a.size();
                    maxIndex = type;
                }
            }
            r.setType(maxIndex);
            return byType[maxIndex];
        }
    }// end class FormatBuilder


    /**
     * Carries the format, the majority type and whether a default item was seen from FormatBuilder
     * to applyTemplate.
     */
    private class BuildResult {
        private FormatBase format;
        private short type;
        private boolean flag;

        public FormatBase getFormat() {
            return format;
        }

        void setFormat(FormatBase format) {
            this.format = format;
        }

        public short getType() {
            return type;
        }

        void setType(short type) {
            this.type = type;
        }

        public boolean isFlag() {
            return flag;
        }

        void setFlag(boolean flag) {
            this.flag = flag;
        }
    }


}
