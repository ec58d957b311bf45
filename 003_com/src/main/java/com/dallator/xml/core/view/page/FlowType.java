package com.dallator.xml.core.view.page;

/**
 * NEXT and SECOND_NEXT are not flow kinds but mark that the flow continues one or two flows on.
 */
public enum FlowType {

    /**
     * Continuous flow.
     */
    CONTINUOUS,

    /**
     * Page area.
     */
    PAGE,

    /**
     * Column.
     */
    COLUMN,

    /**
     * Content area of regions.
     */
    REGION_FLOW_CONTENT,

    /**
     * Content area of footnotes.
     */
    FOOTNOTE_AREA,

    /**
     * Content area of sidenotes.
     */
    SIDENOTE_AREA,

    /**
     * Indicates that the flow continues in the next flow.
     */
    NEXT,

    /**
     * Indicates that the flow continues in the second next flow.
     */
    SECOND_NEXT;

}
