package com.dallator.css.parser.selectors;

/**
 * Utility class that supports the building of Specificities.
 *
 */
public class SpecificityBuilder {

	/**
	 * Running totals, both starting at zero; a null specificity adds nothing.
	 */
	private int specificity;
    private short priority;


    /**
     * Constructor
     */
    public SpecificityBuilder() {
    }


    /**
     * Adds a specificity.
     *
     * @param specificity Specificity
     */
    public void add(final SpecificityImpl specificity) {
        if (specificity != null) {
            this.specificity += specificity.value;
            // Short addition narrows back to short and wraps if the sum goes past 32767.
            this.priority += specificity.priority;
        }
    }


    /**
     * Adds priority.
     *
     * @param priority Priority to add.
     */
    public void addPriority(final short priority) {
        this.priority += priority;
    }


    /**
     * Returns created Specificity.
     *
     * @return the created specificity
     */
    public SpecificityImpl toSpecificity() {
        // The totals are not reset, so later add() calls keep adding to them.
        return SpecificityImpl.create(this.specificity, this.priority);
    }

}
