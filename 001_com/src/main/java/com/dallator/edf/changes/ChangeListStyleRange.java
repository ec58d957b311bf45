package com.dallator.edf.changes;

import com.dallator.edf.EditorComponent;
import com.dallator.util.GroupMap;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeLocation;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.SectionRangeList;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.FlagHolder;
import com.dallator.xml.core.view.css.RevalidateEvent;
import com.dallator.xml.core.view.css.RevalidateListener;
import com.dallator.xml.core.view.css.ViewChangeListener;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.highlight.RangeStyle;
import com.dallator.xml.core.view.css.textstyle.TextStyle;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.ranges.Range;

/**
 * Represents style ranges of a XML style range manager for all root
 * ranges of a list of changes.
 */
public final class ChangeListStyleRange {
    /**
     * Number of user groups with predefined colors.
     */
    public static final int USER_GROUP_LIMIT = 8;

    /**
     * Color used to mark changes by the first user group.
     * This color is intensive red (R:220, G:20, B:60).
     */
    public static final Color COLOR1 = new Color(0xdc143c);
    /**
     * Color used to mark changes by the second user group.
     * This color is green (R:34, G:139, B:34).
     */
    public static final Color COLOR2 = new Color(0x228b22);
    /**
     * Color used to mark changes by the third user group.
     * This color is blue (R:65, G:105, B:225).
     */
    public static final Color COLOR3 = new Color(0x4169e1);
    /**
     * Color used to mark changes by the fourth user group.
     * This color is dark yellow (R:218, G:165, B:32).
     */
    public static final Color COLOR4 = new Color(0xdaa520);
    /**
     * Color used to mark changes by the fifth user group.
     * This color is purple (R:148, G:0, B:211).
     */
    public static final Color COLOR5 = new Color(0x9400d3);
    /**
     * Color used to mark changes by the sixth user group.
     * This color is pink (R:255, G:105, B:180).
     */
    public static final Color COLOR6 = new Color(0xff69b4);
    /**
     * Color used to mark changes by the seventh user group.
     * This color is cyan (R:0, G:191, B:255).
     */
    public static final Color COLOR7 = new Color(0x00bfff);
    /**
     * Color used to mark changes by the eight user group.
     * This color is brown (R:210, G:105, B:30).
     */
    public static final Color COLOR8 = new Color(0xd2691e);
    /**
     * Color used to mark insertions independent of the user group.
     * This color is green (R:34, G:139, B:34).
     */
    public static final Color INSERTION_COLOR = COLOR2;
    /**
     * Color used to mark deletions independent of the user group.
     * This color is intensive red (R:220, G:20, B:60).
     */
    public static final Color DELETION_COLOR = COLOR1;
    /**
     * Color used to mark changes independent of the user group.
     * This color is blue (R:65, G:105, B:225).
     */
    public static final Color CHANGE_COLOR = COLOR3;
    /**
     * The component associated with this style range listener.
     */
    private EditorComponent component;

    /**
     * The style range to mark changes.
     */
    private ChangeStyleRange styleRange;
    /**
     * Indicates, if the range were applied to the view root style range manager.
     */
    boolean rangesApplied;
    /**
     * The listener to the
     * {@link com.dallator.xml.core.view.css.ViewRoot}.
     * If a view is revalidated, a style ranges have to applied in some cases.
     */
    private ViewRootListener viewRootListener;
    /**
     * The change list to activate the style range for.
     */
    ChangeList changeList;
    /**
     * All root ranges of the associated change list.
     */
    private final SectionRangeList sectionRanges = new SectionRangeList(RangeLocation.BEFORE_AFTER);
    /**
     * The annotator factory of this ChangeListStyleRange instance.
     */
    final AnnotatorFactory annotatorFactory = new AnnotatorFactory();

    /**
     * Constructs a ChangeListStyleRange for a given component.
     * @param component The component on which this ChangeListStyleRange
     *        operates.
     */
    public ChangeListStyleRange(EditorComponent component) {
        // Registered before any change list is set, so every later change to the section ranges
        // marks the applied ranges stale.
        sectionRanges.addListDataListener(new RangeListListener());
        // set all colors.
        setColorForAllTypes(0, COLOR1);
        // Groups 0 to 7 get the eight predefined colors, one per slot up to USER_GROUP_LIMIT.
        setColorForAllTypes(1, COLOR2);
        setColorForAllTypes(2, COLOR3);
        setColorForAllTypes(3, COLOR4);
        setColorForAllTypes(4, COLOR5);
        setColorForAllTypes(5, COLOR6);
        setColorForAllTypes(6, COLOR7);
        setColorForAllTypes(7, COLOR8);
        // Done last, so the colors are in place before the new style range is first queried; the
        // field is still unset here, so a non-null component always gets attached.
        updateComponent(component);
    }

    /**
     * Sets the componentn on which the range list will operate. Setting a
     * new component will remove the previous component.
     * @param newComponent The new component. An previously assigned
     *        component will be replaced.
     */
    private void updateComponent(EditorComponent newComponent) {
        // Assigning the same component again is a no-op, so listeners and the style range are
        // never registered twice.
        if (!SystemToolkit.objectEquals(newComponent, component)) {
            // remove style ranges from previous view root
            if (component != null) {
                // Detaches from the old view root while the field still points at it; after the
                // assignment below it could no longer be reached.
                component.getViewRoot().getStyleRangeManager().remove(styleRange);
                styleRange = null;
                component.getViewRoot().getRevalidateManager().removeListener(viewRootListener);
                viewRootListener = null;
            }
            component = newComponent;
            // add style range to new view root and revalidate style ranges
            if (component != null) {
                styleRange = new ChangeStyleRange();
                component.getViewRoot().getStyleRangeManager().addLast(styleRange);
                viewRootListener = new ViewRootListener();
                component.getViewRoot().getRevalidateManager().addListener(viewRootListener);
            }
            // Marks the ranges stale, which asks the new component to revalidate, and then applies
            // them right away if a change list is already set.
            invalidate();
            validate();
        }
    }

    /**
     * The EditorComponent assigned to this ChangeListStyleRange.
     */
    public EditorComponent getComponent() {
        return component;
    }

    /**
     * Assigns a change list as this style ranges data source. Setting a new
     * change list will cause the update of the this style ranges data.
     * @param changeList The ChangeList to show a marked view of.
     */
    public void setChangeList(ChangeList changeList) {
        // Setting the same list again does not rebuild the ranges or trigger a revalidation.
        if (!SystemToolkit.objectEquals(changeList, this.changeList)) {
            this.changeList = changeList;
            sectionRanges.setSectionList(this.changeList);
            // setSectionList may already have fired list events that invalidated; invalidate is a
            // no-op then, and validate reapplies the new ranges.
            invalidate();
            validate();
        }
    }

    /**
     * The change list associated with this style range list.
     */
    public ChangeList getChangeList() {
        return changeList;
    }

    /**
     * Sets a specific text color to change sections of a change type for
     * a group of users.
     * @param type The object type to set the specific color for.
     * @param group The user group to set the specific color for.
     * @param color The color to set.
     */
    public void setColor(String type, int group, Color color) {
        annotatorFactory.setColor(type, group, color);
    }

    /**
     * The color to mark changes with a given type and user group.
     * @param type The type of the sought color.
     * @param group The user group of the sought color.
     */
    public Color getColor(String type, int group) {
        return annotatorFactory.getColor(type, group);
    }

    /**
     * Sets a specific background color to change sections of a change type for
     * a group of users.
     * @param type The object type to set the specific color for.
     * @param group The user group to set the specific color for.
     * @param color The color to set.
     */
    public void setBackgroundColor(String type, int group, Color color) {
        annotatorFactory.setBackgroundColor(type, group, color);
    }

    /**
     * The backgroung color to mark changes with a given type and user group.
     * @param type The type of the sought background color.
     * @param group The user group of the sought background  color.
     */
    public Color getBackgroundColor(String type, int group) {
        return annotatorFactory.getBackgroundColor(type, group);
    }

    /**
     * Sets the color to mark the given user group.
     * @param group The user group to set the color for.
     * @param color The color to assign.
     */
    public void setColorForAllTypes(int group, Color color) {
        annotatorFactory.setColorForAllTypes(group, color);
    }

    /**
     * Sets the background color to mark the given user group.
     * @param group The user group to set the color for.
     * @param color The color to assign.
     */
    public void setBackgroundColorForAllTypes(int group, Color color) {
        annotatorFactory.setBackgroundColorForAllTypes(group, color);
    }

    /**
     * Sets the color to mark the given type.
     * @param type The type to set the color for.
     * @param color The color to assign.
     */
    public void setColorForAllUserGroups(String type, Color color) {
        annotatorFactory.setColorForAllUserGroups(type, color);
    }

    /**
     * Sets the background color to mark the given type.
     * @param type The type to set the color for.
     * @param color The color to assign.
     */
    public void setBackgroundColorForAllUserGroups(String type, Color color) {
        annotatorFactory.setBackgroundColorForAllUserGroups(type, color);
    }

    /**
     * The Color, this ChangeListStyleRange paints the given change with, or
     * null, if no color is assigned.
     * @param change The change to query the color for.
     */
    public Color getColorByChange(NodeRange change) {
        if (change != null) {
            return annotatorFactory.getColor(getType(change), getAuthorGroup(change));
        } else {
            return null;
        }
    }

    /**
     * The background Color, this ChangeListStyleRange paints the given change with,
     * or null, if no color is assigned.
     * @param change The change to query the color for.
     */
    public Color getBackgroundColorByChange(NodeRange change) {
        if (change != null) {
            return annotatorFactory.getBackgroundColor(getType(change), getAuthorGroup(change));
        } else {
            return null;
        }
    }

    /**
     * The annotator, this ChangeListStyleRange paints the given change with,
     * or null, if no annotator is assigned.
     * @param change The change to query the annotator for.
     * @return The annotator to paint the given change with, or null, if no
     *         annotator is assigned.
     */
    public Annotator getAnnotatorByChange(NodeRange change) {
        if (change != null) {
            return annotatorFactory.getAnnotator(getType(change), getAuthorGroup(change));
        } else {
            return null;
        }
    }

    /**
     * The group of the author of the given change, or -1 if no author group
     * map is available.
     */
    int getAuthorGroup(NodeRange change) {
        // -1 when there is no component or no author group map; a change with no author still goes
        // through the map as null.
        if (component != null) {
            GroupMap authorGroupMap = component.getAuthorGroupMap();
            if (authorGroupMap != null) {
                return authorGroupMap.createGroupMapping(getAuthor(change));
            }
        }
        return -1;
    }

    /**
     * The author of the given change.
     */
    private String getAuthor(NodeRange change) {
        if (changeList != null) {
            ChangeConfig changeConfig = changeList.getChangeConfig();
            if (changeConfig != null) {
                String author = changeConfig.getAuthor(change);
                // Empty or blank authors are treated as missing and reported as null.
                if (StringToolkit.hasContent(author)) {
                    return author;
                }
            }
        }
        return null;
    }

    /**
     * The type of the given change.
     */
    String getType(NodeRange change) {
        if (changeList != null) {
            ChangeConfig changeConfig = changeList.getChangeConfig();
            if (changeConfig != null) {
                String type = changeConfig.getType(change);
                // Empty or blank types are treated as missing, so color lookups receive null
                // rather than an empty string.
                if (StringToolkit.hasContent(type)) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Validates this style ranges ranges. If the ranges are already applied,
     * nothing will happen. Otherwise the ranges of all changes are applied
     * to the style range.
     */
    public final void validate() {
        // Already-applied ranges are not pushed again; only invalidate clears the flag.
        if (!rangesApplied) {
            // Without a style range or a change list the flag stays false, so the next
            // revalidation retries.
            if (styleRange != null && changeList != null) {
                styleRange.setRanges(sectionRanges.toRangeArray());
                rangesApplied = true;
            }
        }
    }

    /**
     * Invalidates this style range. Invalidation causes the component to be
     * revalidated, which causes a call of the validate method of this
     * ChangeListStyleRange instance.
     */
    final void invalidate() {
        // Only the first invalidation after an apply requests a revalidation; further calls do
        // nothing until validate runs again.
        if (rangesApplied) {
            rangesApplied = false;
            if (component != null) {
                component.revalidate();
            }
        }
    }

    /**
     * The change assigned to the given view. If the given view is "owned"
     * by more than one change, the change describing a "more serious" change
     * is returned.
     * @param view The view to query the change for.
     * @return One of the Changes assigned to the given view, or null, if
     * no Change is assigned to the view.
     */
    final NodeRange getChangeByView(BlockBox view) {
        // Only views whose range relation is 1 are looked up; anything else yields null.
        if (changeList != null && styleRange != null &&
                styleRange.getRelation(view) == 1) {
            Range[] styleRangeRanges = styleRange.getRangesAt(view);
            if (styleRangeRanges != null) {
                int length = styleRangeRanges.length;
                if (length > 0) {
                    ChangeConfig changeConfig = changeList.getChangeConfig();
                    // The first range is the starting candidate, and later ranges replace it only
                    // with a strictly higher priority, so on a tie the earlier range wins.
                    // Example: change (1), insertion (2), deletion (3) picks the deletion.
                    NodeRange change = getChangeByRange(styleRangeRanges[0]);
                    int priority = getTypePriority(change, changeConfig);
                    for (int i = 1; i < length; i++) {
                        NodeRange currentChange = getChangeByRange(styleRangeRanges[i]);
                        int currentPriority = getTypePriority(currentChange, changeConfig);
                        if (currentPriority > priority) {
                            priority = currentPriority;
                            change = currentChange;
                        }
                    }
                    return change;
                }
            }
        }
        return null;
    }

    /**
     * Adds the changes assigned to the given view.
     * @param view The view to query the changes for.
     * @param changeCollection A collection to add any change found to.
     * @return The collection the changes were added to, or null, if no
     * style ranges are assigned to the view.
     */
    public final Collection getChanges(BlockBox view, Collection changeCollection) {
        if (changeList != null && styleRange != null &&
                styleRange.getRelation(view) == 1) {
            Range[] styleRangeRanges = styleRange.getRangesAt(view);
            if (styleRangeRanges != null) {
                // One entry per range, so a change covering the view through several ranges is
                // added several times.
                for (Range range : styleRangeRanges) {
                    NodeRange change = getChangeByRange(range);
                    if (change != null) {
                        if (changeCollection == null) {
                            changeCollection = new ArrayList();
                        }
                        changeCollection.add(change);
                    }
                }
                // May still be null when ranges exist but none of them maps to a change.
                return changeCollection;
            }
        }
        return null;
    }

    /**
     * One of the changes of the given list. If the given list
     * contains more than one change, the change describing a "more serious"
     * change is returned.
     * @param changeList A list of changes to choose from.
     * @return One of the changes of the given list, or null, if
     * the list is null or empty.
     */
    public final NodeRange getChangeByChangeList(List changeList) {
        if (changeList != null) {
            int size = changeList.size();
            if (size > 0) {
                ChangeConfig changeConfig = this.changeList.getChangeConfig();
                // Same tie rule as getChangeByView: the first of equally ranked changes is kept.
                NodeRange change = (NodeRange) changeList.get(0);
                int priority = getTypePriority(change, changeConfig);
                for (int i = 1; i < size; i++) {
                    NodeRange currentChange = (NodeRange) changeList.get(i);
                    int currentPriority = getTypePriority(currentChange, changeConfig);
                    if (currentPriority > priority) {
                        priority = currentPriority;
                        change = currentChange;
                    }
                }
                return change;
            }
        }
        return null;
    }

    /**
     * The change describing the given range.
     * @param range The range to query the change for.
     */
    private NodeRange getChangeByRange(Range range) {
        if (range != null) {
            // The change is found from the node just before the range end, not from its start. The
            // callers ensure changeList is non-null.
            return changeList.getSection(BoundaryPoint.getFirstNodeBefore(range.getEndContainer(), range.getEndOffset()));
        } else {
            return null;
        }
    }

    /**
     * The priority of the current type. Out of two concurrent changes
     * the change with higher priority is the more "serious" one.
     * If the given change has an unknown type, 0 is returned.
     * Insertions have priority "2", deletion "3" and change priority "1".
     * So deletions always have a higher priority than insertion or changes.
     * @param change The change to query the priority for.
     * @param changeConfig The ChangeConfig to use.
     * @return The priority of the current type.
     */
    private int getTypePriority(NodeRange change, ChangeConfig changeConfig) {
        // Types are matched exactly; a null or unrecognized type ranks 0, below "ro-edf-change"
        // (1), "ro-edf-insertion" (2) and "ro-edf-deletion" (3).
        String type = changeConfig.getType(change);
        if (type != null) {
            if (type.equals("ro-edf-insertion")) {
                return 2;
            }
            if (type.equals("ro-edf-deletion")) {
                return 3;
            }
            if (type.equals("ro-edf-change")) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * This class paints change ranges with the given colors.
     */
    final class ChangeStyleRange extends RangeStyle {
        public Color getStyleColor(BlockBox boxViewNode) {
            // Every paint query recomputes the winning change for the node; the cast requires each
            // node passed here to be a BlockBox.
            return getColorByChange(getChangeByView(boxViewNode));
        }

        public Color getBackgroundColor2(BlockBox boxViewNode) {
            return getBackgroundColorByChange(getChangeByView(boxViewNode));
        }

        protected Color getHighlightColor(BlockBox boxView) {
            return getColorByChange(getChangeByView(boxView));
        }

        public TextStyle createSpan(BlockBox boxViewNode, Range spanRange) {
            return getAnnotatorByChange(getChangeByView(boxViewNode));
        }
    }

    /**
     * Listener to revalidations of the component. The ChangeListStyleRange
     * is validated each time the component is revalidated.
     */
    final class ViewRootListener implements RevalidateListener, ViewChangeListener {
        /** The view root's revalidate manager reports here. */
        public void notifyChanged(FlagHolder sizeChanged) {
            revalidateComponent(new RevalidateEvent(sizeChanged.getFlag()));
        }

        public void revalidateComponent(RevalidateEvent e) {
            // Each revalidation of the component reapplies the ranges once they have been
            // invalidated; otherwise validate does nothing.
            validate();
        }
    }

    /**
     * Listener to changes to the list of changes.
     */
    final class RangeListListener implements ListDataListener {
        public void intervalAdded(ListDataEvent e) {
            // List changes only mark the ranges stale; the ranges are reapplied during the
            // component's following revalidation.
            invalidate();
        }
        public void intervalRemoved(ListDataEvent e) {
            invalidate();
        }
        public void contentsChanged(ListDataEvent e) {
            invalidate();
        }
    }
}
