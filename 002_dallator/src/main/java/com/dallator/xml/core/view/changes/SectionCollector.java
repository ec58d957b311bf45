/*
 * Walks the change sections that overlap a box view, or a given range, and passes each one to an
 * overridable visit method. walk first checks that the style range applies to the box. It then
 * positions a RangeCursor on the filter range or the box's own range, and for each overlapping
 * range looks up the section at that range's end boundary point. The nested subclasses keep their
 * running result in fields reset at the start of each search: one gathers every section, one the
 * highest-priority section, one the last section of a given type.
 */
package com.dallator.xml.core.view.changes;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.range.RangeCursor;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

// Visits the change sections that overlap a box view's range.
class SectionCollector {

    final CoreChangeListStyleRange styleRange;
    final RangeCursor rangeIterator;

    public SectionCollector( CoreChangeListStyleRange clsr ) {
        styleRange = clsr;
        rangeIterator = new RangeCursor( clsr.getStyleRange() );
    }

    final void walk( BoxView self, Range filter ) {
        CoreChangeList cl = styleRange.getChangeList();
        if ( cl == null ) {
            return;
        }
        if ( ! ( styleRange.getStyleRange().appliesTo( self, filter )
                && rangeIterator.seek( filter != null ? filter : self.getBoxViewRange() ) ) ) {
            return;
        }
        while ( rangeIterator.nextOverlap() ) {
            Section s = sectionAt( cl, rangeIterator.current() );
            if ( s != null ) {
                visit( s );
            }
            // advance runs after every overlap, including ones with no section, so the loop steps
            // past each range.
            rangeIterator.advance();
        }
    }

    protected void visit( Section s ) {
    }

    private Section sectionAt( CoreChangeList changeList, Range r ) {

        if ( r != null ) {
            Node endContainer = r.getEndContainer();

            // The section is found from the end point of the overlap, not its start.
            BoundaryPoint crp =
                    BoundaryPoint.create( endContainer, r.getEndOffset() );
            return changeList.getSection( crp );
        } else {
            return null;
        }
    }

    /**
     * SectionCollector implementation that collects every visited section.
     */
    static final class ListCollector extends SectionCollector {

        Collection collected;

        public ListCollector( CoreChangeListStyleRange clsr ) {
            super( clsr );
        }

        /**
         * A null collection is replaced by a new ArrayList on the first visit, so a walk that
         * visits nothing returns null.
         */
        Collection collectInto( BoxView self, Collection collection ) {
            collected = collection;
            walk( self, null );
            return collected;
        }

        @Override
        protected void visit( Section s ) {
            if ( collected == null ) {
                collected = new ArrayList();
            }
            collected.add( s );
        }
    }

    /**
     * SectionCollector implementation that finds the section with the highest priority.
     */
    static final class BestPriorityCollector extends SectionCollector {

        public BestPriorityCollector( CoreChangeListStyleRange clsr ) {
            super( clsr );
        }

        int bestPriority;
        Section best;
        ChangeConfig changeConfig;

        /**
         * inRange, when non-null, replaces the box's own range as the area walked.
         */
        Section findBest( BoxView self, Range inRange ) {
            CoreChangeList changeList = styleRange.getChangeList();
            if ( changeList == null ) {
                return null; // no sections
            }
            best = null;
            bestPriority = 0;
            changeConfig = changeList.getChangeConfig();
            walk( self, inRange );
            return best;
        }

        @Override
        protected void visit( Section s ) {
            int priority = styleRange.getPriority( s, changeConfig );
            // Strictly greater keeps the earliest of equal priorities, and since bestPriority
            // starts at 0 a section with priority 0 or less is never chosen; for priorities 2, 5,
            // 5 the first 5 wins.
            if ( priority > bestPriority ) {
                bestPriority = priority;
                best = s;
            }
        }
    }

    /**
     * SectionCollector implementation that finds the last visited section whose
     * type value equals the given type.
     * Does not do priority resolution.
     */
    static final class TypeMatchCollector extends SectionCollector {

        public TypeMatchCollector( CoreChangeListStyleRange clsr ) {
            super( clsr );
        }

        Section match;
        ChangeConfig changeConfig;
        String type;

        Section findByType( BoxView self, String type ) {
            CoreChangeList changeList = styleRange.getChangeList();
            if ( changeList == null ) {
                return null;
            }
            match = null;
            changeConfig = changeList.getChangeConfig();
            this.type = type;
            walk( self, null );
            return match;
        }

        @Override
        protected void visit( Section s ) {
            String tv = changeConfig.getTypeValue( s );
            // Later matches overwrite earlier ones, so the last matching section visited is kept;
            // a null type never matches.
            if ( tv != null && tv.equals( type ) ) {
                match = s;
                return;
            }
        }
    }
}
