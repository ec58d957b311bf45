/*
 * Merges a table with its spilled twin. execute pulls row groups from the twin back into the
 * origin in batches limited to 50 rows, then deletes the twin if none of its bodies has rows. If
 * the origin's last body continues in the first spilled body, it also removes that empty group.
 * currentBox ends as that first spilled group, or null once it has been detached.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableBox;

/**
 * Merges a pair of table twins.
 */
class TableMergeOperation extends AbstractBoxOperation {

    public TableMergeOperation( ViewRoot viewRoot ) {
        super( viewRoot );
    }

    public void setBox( BlockBox box ) {
        this.box = box;
    }

    public BlockBox getBox() {
        return box;
    }

    public RowGroupBox getRowGroup() {
        return (RowGroupBox)currentBox;
    }

    @Override
    public void execute() {
        // box must be a TableBox with a next twin; a missing twin makes the calls below throw.
        TableBox table = (TableBox)box;
        TableBox nextTable = (TableBox)table.getNextTwin();

        // Captured before pulling, so it is the origin's last body as it was before the merge.
        RowGroupBox lastGroup = table.getLastBody();

        RowGroupBox firstSpilledGroup = nextTable.getFirstBody();
        RowGroupBox lastSpilledGroup = nextTable.getLastBody();

        if ( firstSpilledGroup != null ) {

            // An empty origin takes only the first spilled body, when the twin is inside a page
            if ( !table.hasChildren() && PageBox.isInNamedPage( nextTable ) ) {
                lastSpilledGroup = firstSpilledGroup;
            }

            // Always connect top twin table structure
            if ( !table.hasChildren() ) {
                // An empty origin first takes over the twin's structure through mergeWith.
                nextTable.mergeWith( table );
            }

            if ( firstSpilledGroup == lastSpilledGroup ) {
                // One spilled group moves as a unit; it may be split only with 50 rows or fewer.
                // For example, 80 rows give allowSplit false.
                boolean allowSplit = firstSpilledGroup.getChildCount() <= 50;
                TwinPuller twinPuller = new TwinPuller( table, firstSpilledGroup, firstSpilledGroup, allowSplit );
                twinPuller.run();
            } else {
                // Group child counts are summed until the total passes 50. For groups of 20, 25
                // and 30 rows the totals run 20, 45 and 75, so the third group is where the walk
                // stops.
                int maxSize = 50;
                int count = 0;
                RowGroupBox lastGroupToMove = firstSpilledGroup;
                // Walk through group and accumulate number of contained rows
                while ( lastGroupToMove != null ) {
                    count += lastGroupToMove.getChildCount();
                    if ( count > maxSize ) break;
                    lastGroupToMove = lastGroupToMove.getNextGroup();
                }

                // All groups stay within the row limit
                if ( lastGroupToMove == null ) {

                    TwinPuller twinPuller = new TwinPuller( table, firstSpilledGroup, lastSpilledGroup, true );
                    twinPuller.run();
                } else {

                    // The groups before the limit are pulled together with splitting allowed; when
                    // the first group alone passes 50 there are none to pull.
                    if ( lastGroupToMove.getPreviousGroup() != null ) {
                        TwinPuller firstPuller = new TwinPuller(
                            table, firstSpilledGroup, lastGroupToMove.getPreviousSibling(), true );
                        firstPuller.run();
                    }

                    // The group that passes the limit is pulled on its own through the
                    // three-argument constructor.
                    TwinPuller lastPuller = new TwinPuller( table, lastGroupToMove, lastGroupToMove );
                    lastPuller.run();
                }
            }
        }

        // Delete spilled table, if it is empty
        if ( !containsRows( nextTable ) ) {
            // Children are detached one at a time before the table itself.
            while ( nextTable.hasChildren() ) {
                nextTable.getFirstChild().detachSingle();
            }
            nextTable.detachSingle();
        }

        // Last group of origin continues in the first spilled body
        if ( lastGroup != null && lastGroup.hasNextTwin() && lastGroup.getNextTwin() == firstSpilledGroup ) {
            firstSpilledGroup = lastGroup;

            EmptyGroupRemover twinPuller = new EmptyGroupRemover( getContext() );
            twinPuller.setRowGroup( lastGroup );
            twinPuller.run();

        }

        // Null when the group no longer has a parent, so callers never receive a detached group.
        currentBox = firstSpilledGroup != null && firstSpilledGroup.getParent() == null ? null : firstSpilledGroup;

    }

    private boolean containsRows( TableBox table ) {
        // True at the first body with children; bodies are found through findSiblingGroup(true).
        RowGroupBox body = table.getFirstBody();
        while ( body != null ) {
            if ( body.hasChildren() ) return true;
            body = body.findSiblingGroup( true );
        }
        return false;
    }

}
