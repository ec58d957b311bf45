package com.dallator.edf.editop;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.inline.CharacterConversion;

import org.w3c.dom.ranges.Range;

/**
 *  Edit operation changing the selection's case.
 *
 * @see CharacterConversion
 */
public class ChangeCaseEdit extends EditOperation
{
    //============================================================
    // class
    //============================================================

    public static final String LOWERCASE = "lowercase";
    public static final String UPPERCASE = "UPPERCASE";
    public static final String TITLE_CASE = "Title Case";
    public static final String TOGGLE_CASE = "tOGGLE cASE";
    public static final String SENTENCE_CASE = "Sentence case";

    //============================================================
    // fields
    //============================================================

    private String caseName;

    /** Single range. */
    private Range range;

    /** Specific ranges. This is an alternative to using a single range. */
    private Range[] ranges;

    //============================================================
    // public API
    //============================================================

    /**
     * Constructor.
     */
    public ChangeCaseEdit (XMLEditorKit editorKit)
    {
        super (editorKit, "Change case");
    }

    /**
     *  Set the case name to use during the processing.
     *  @param caseName one of <code>LOWERCASE, UPPERCASE, TOGGLE_CASE, TITLE_CASE, SENTENCE_CASE</code>
     */
    public void setCaseName (String caseName)
    {
        this.caseName = caseName;
    }

    /**
     *  Set the range to process.
     *  This is an alternative to using {@link #setRanges(Range[])}
     * @param range single range to process.
     */
    public void setRange (Range range)
    {
        this.range = range;
        this.ranges = null;
    }

    /**
     *  Set multiple ranges to process. This is an alternative to using {@link #setRange(Range)}
     * @param rangeList list of one or more ranges to process.
     */
    public void setRanges (Range[] rangeList)
    {
        this.ranges = rangeList;
        this.range = null;
    }

    //============================================================
    // implementation
    //============================================================

    @Override
    public void doEdit ()
    {
        // When both range and ranges are null, the conversion is left with its own default
        // selection.
        CharacterConversion conversion = new CharacterConversion (getEditorKit ());
        if (range != null)
        {
            conversion.setSelectionRange (range);
        }
        else if (ranges != null)
        {
            conversion.setRanges (ranges);
        }
        conversion.setMode (caseCode ());
        conversion.setSilent (isSilent ());
        conversion.setRecorder (getRecorder ());
        conversion.setItems (readItems ());

        conversion.doEdit ();
    }

    /** Maps the case name to the conversion mode code; 0 for an unknown name. */
    private int caseCode ()
    {
        if (caseName.equals (LOWERCASE))
        {
            return 2;
        }
        else if (caseName.equals (UPPERCASE))
        {
            return 1;
        }
        else if (caseName.equals (TITLE_CASE))
        {
            return 4;
        }
        else if (caseName.equals (TOGGLE_CASE))
        {
            return 3;
        }
        else if (caseName.equals (SENTENCE_CASE))
        {
            return 5;
        }
        else
        {
            return 0;
        }
    }

    @Override
    protected CaretEditObserver createCaretLink()
    {
        return new CaretSelectionOperation();
    }
}
