/*
 * Reports the start and end line and column of an object's source location.
 */
package com.dallator.css.dom2;

public interface SourceLocated {

    public int getSourceLocationStartLine();

    public int getSourceLocationStartColumn();

    public int getSourceLocationEndLine();

    public int getSourceLocationEndColumn();

}
