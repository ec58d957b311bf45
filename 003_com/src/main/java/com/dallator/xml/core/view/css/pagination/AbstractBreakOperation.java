/*
 * Shared state for break operations: the target box, a pending box, the break type and the
 * BreakResult of the analysis that chose the break. Subclasses forward the break type and the
 * result to the builders they start, so the continuations they create match that analysis.
 * afterExecute is an empty hook.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;

public abstract class AbstractBreakOperation extends LayoutOperation {

    protected BlockBox box;
    protected BlockBox pendingBox;

    /**
     * Defaults to PAGE, so operations that never call setBreakType break into pages rather than
     * columns.
     */
    private PageContainerBox.BreakType breakType = PageContainerBox.BreakType.PAGE;
    /**
     * May stay null when no analysis result was set; subclasses pass it on as it is.
     */
    protected BreakResult analysisResult;


    public AbstractBreakOperation( ViewRoot viewRoot ) {
        super( viewRoot );
    }

    public PageContainerBox.BreakType getBreakType() {
        return breakType;
    }

    public void setBreakType( PageContainerBox.BreakType breakType ) {
        this.breakType = breakType;
    }

    public void setAnalysisResult( BreakResult result ) {
        analysisResult = result;
    }

    public BreakResult getAnalysisResult() {
        return analysisResult;
    }

    /**
     * Intentionally empty, so break operations do no extra work after execute.
     */
    @Override
    protected void afterExecute() {
    }

    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append( this.getClass().getSimpleName() );
        stringBuilder.append( "[box=" );
        stringBuilder.append( box );
        stringBuilder.append( ",breakType=" );
        stringBuilder.append( breakType );
        stringBuilder.append( ",analysisResult=" );
        stringBuilder.append( analysisResult );
        stringBuilder.append( "]" );
        return stringBuilder.toString();
    }
}
