package com.dallator.util.dom;

/**
 * Implemented by classes that determine the acceptability of a section.
 */
public interface NodeAcceptor {

    /**
     * Returns true if the given section is acceptable according to the
     * implementing class' rules.
     *
     * @param section This is the section to be tested for acceptability.
     */
    boolean accept(Section section);
}
