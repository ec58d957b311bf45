/*
 * Mutable record filled in while a break is analysed. checkedBox is the box that was examined and
 * breakBox the box where the break goes; the two-argument constructor makes them the same. It also
 * holds the container type (page or column), forced, keep-with-next, allow and must flags, a
 * priority and a textual reason. hasBreakBoxId and hasBreakPageId match the break box, or its
 * page, against an id.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageContainerBox;

/**
 * Reflects what has been examined during a break analysis.
 */
@SuppressWarnings( "RedundantFieldInitialization" )
public class BreakResult {

    private BlockBox checkedBox;
    private BlockBox breakBox;
    private PageContainerBox.BreakType containerType;
    /**
     * The flags start false, except allowBreak, which starts true, so a fresh result allows a
     * break that is neither forced nor required.
     */
    private boolean forcedBreak = false;
    private boolean keepWithNext = false;
    /**
     * Zero means no priority; hasBreakPriority is true for any other value, negative ones
     * included.
     */
    private int breakPriority = 0;
    /**
     * Null means no reason was recorded; hasBreakReason tests exactly that.
     */
    private String breakReason = null;
    private boolean allowBreak = true;

    private boolean mustBreak = false;

    public BreakResult( BlockBox checkedBox, PageContainerBox.BreakType containerType ) {
        // The checked box doubles as the break box.
        this(checkedBox, checkedBox, containerType);
    }


    public BreakResult( BlockBox checkedBox, BlockBox breakBox, PageContainerBox.BreakType containerType ) {
        this.checkedBox = checkedBox;
        this.breakBox = breakBox;
        this.containerType = containerType;
    }

    public BlockBox getCheckedBox() {
        return checkedBox;
    }

    public void setCheckedBox( BlockBox checkedBox ) {
        this.checkedBox = checkedBox;
    }

    public BlockBox getBreakBox() {
        return breakBox;
    }

    public void setBreakBox( BlockBox breakBox ) {
        this.breakBox = breakBox;
    }

    public PageContainerBox.BreakType getContainerType() {
        return containerType;
    }

    public void setContainerType( PageContainerBox.BreakType containerType ) {
        this.containerType = containerType;
    }

    public boolean isForcedBreak() {
        return forcedBreak;
    }

    public void setForcedBreak( boolean forcedBreak ) {
        this.forcedBreak = forcedBreak;
    }

    public boolean isKeepWithNext() {
        return keepWithNext;
    }

    public void setKeepWithNext( boolean keepWithNext ) {
        this.keepWithNext = keepWithNext;
    }

    public boolean hasBreakPriority() {
        return breakPriority != 0;
    }

    public int getBreakPriority() {
        return breakPriority;
    }

    public void setBreakPriority( int priority ) {
        this.breakPriority = priority;
    }

    public boolean hasBreakReason() {
        return breakReason != null;
    }

    public String getBreakReason() {
        return breakReason;
    }

    public void setBreakReason( String breakReason ) {
        this.breakReason = breakReason;
    }

    public boolean isAllowBreak() {
        return allowBreak;
    }

    public void setAllowBreak( boolean allowBreak ) {
        this.allowBreak = allowBreak;
    }

    public void setMustBreak( boolean mustBreak ) {
        this.mustBreak = mustBreak;
    }

    public boolean isMustBreak() {
        return mustBreak;
    }

    public boolean hasBreakBoxId( int id ) {
        // False when no break box is set; otherwise compares the box's own id, not its page's.
        return breakBox != null && breakBox.getId() == id;
    }

    public boolean hasBreakPageId( int id ) {
        // False when there is no break box or it has no page box. For example, id 7 matches only
        // when the break box's page has id 7.
        if ( breakBox != null ) {
            PageBox page = breakBox.getPageBox();
            if ( page != null ) {
                return id == page.getId();
            }
        }
        return false;
    }

    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append( this.getClass().getSimpleName() );
        stringBuilder.append( "[checkedBox=" );
        stringBuilder.append( checkedBox );
        stringBuilder.append( ", breakBox=" );
        stringBuilder.append( breakBox );
        // The undividable containers are looked up only for non-null boxes, so a partly filled
        // result still prints.
        if ( checkedBox != null ) {
            stringBuilder.append( ", checkedContainer=" );
            stringBuilder.append( checkedBox.getNextUndividableContainer() );
        }
        if ( breakBox != null ) {
            stringBuilder.append( ", breakContainer=" );
            stringBuilder.append( breakBox.getNextUndividableContainer() );
        }
        stringBuilder.append( "]" );
        return stringBuilder.toString();
    }

}
