package com.dallator.xml.core.view.css;

/**
 * A ProgressMonitor informs about reached progress states and layouting progress.
 *
 */
public interface ProgressMonitor {
    /**
     * The three state constants fall strictly between INITIALISATION_START (0) and
     * INITIALISATION_END (3); CONTENT_LAYOUTED shares the value 3 with INITIALISATION_END.
     */
    final int VIEW_INITIALISED = 1;
    final int STYLE_DETERMINED = 2;
    final int CONTENT_LAYOUTED = 3;

    /**
     * Marks the start of a state.
     */
    public final int INITIALISATION_START = 0;

    /**
     * Marks the end of a state and the start of the next one.
     * Use this value only in the progressStateReached method.
     */
    public final int INITIALISATION_END = 3;

    /**
     * This method is called, when a new progress state is reached.
     *
     * @param state The states @link #INITIALISATION_START and @link #INITIALISATION_END mark the end of a state and the start of the next one.
     *              All values between those constants are real progress states.
     * @param total The total number of needed steps until all progress states are reached.
     */
    public void progressStateReached(int state, int total);

    /**
     * Informs about the finished formatting of the XML content for the page.
     *
     * @param page  The current page number.
     * @param total The total number of pages.
     */
    public void pageLayouted(int page, int total);


}
