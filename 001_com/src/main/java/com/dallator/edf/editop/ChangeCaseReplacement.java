/*
 * Changes the letter case of a range or a list of ranges by configuring a CharacterConversion and
 * running it. performEditOperation passes on the target, the conversion code derived from the case
 * type, and this operation's read-only flag, recorder and boundary container list.
 */
package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.inline.CharacterConversion;

import org.w3c.dom.ranges.Range;

public class ChangeCaseReplacement extends EditOperation {

    private String caseType;
    private Range range;
    private Range[] rangeList;

    public static final String CASE_TYPE_LOWER           = "lowercase";
    public static final String CASE_TYPE_UPPER           = "UPPERCASE";
    public static final String CASE_TYPE_TITLE           = "Title Case";
    public static final String CASE_TYPE_TOGGLE          = "tOGGLE cASE";
    public static final String CASE_TYPE_SENTENCE_CASE   = "Sentence case";

    public ChangeCaseReplacement(XMLEditorKit editorKit) {
        super(editorKit, "Change case");
    }

    public void setCaseType(String caseType) {
        this.caseType = caseType;
    }

    public void setRange(Range range) {
        this.range = range;
        this.rangeList = null;
    }

    public void setRangeList(Range[] rangeList) {
        this.rangeList = rangeList;
        this.range = null;
    }

    public void performEditOperation() {
        CharacterConversion characterConversion = new CharacterConversion(getEditorKit());
        // The setters keep at most one of range and rangeList set; with neither set, no target is
        // passed to the conversion.
        if (range != null) {
            characterConversion.setRange(range);
        } else if (rangeList != null) {
            characterConversion.setRangeList(rangeList);
        }

        characterConversion.setType(toCaseCode());

        characterConversion.setIgnoreReadOnly(getIgnoreReadOnly());
        characterConversion.setRecorder(getRecorder());
        characterConversion.setBoundaryContainerList(getBoundaryContainerList());
        characterConversion.performEditOperation();
    }

    // Maps the case type to the conversion type code of CharacterConversion.
    private int toCaseCode() {
        // caseType must be set first, because a null value throws NullPointerException here.
        // Matching is exact and case-sensitive, so "Uppercase" matches nothing and yields 0, while
        // CASE_TYPE_TITLE yields 4.
        if (caseType.equals(CASE_TYPE_LOWER)) {
            return 2;
        } else if (caseType.equals(CASE_TYPE_UPPER)) {
            return 1;
        } else if (caseType.equals(CASE_TYPE_TITLE)) {
            return 4;
        } else if (caseType.equals(CASE_TYPE_TOGGLE)) {
            return 3;
        } else if (caseType.equals(CASE_TYPE_SENTENCE_CASE)) {
            return 5;
        } else {
            return 0;
        }
    }

    /**
     * A fresh CaretContextInfo is returned on each call; this class stores no caret code.
     */
    protected CaretUpdate createDefaultCaretUpdate() {
        return new CaretContextInfo();
    }

}
