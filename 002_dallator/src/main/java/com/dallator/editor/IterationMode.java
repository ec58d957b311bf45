/*
 * Bundles thirteen independent allow flags and an integer level into value objects whose flags and
 * level are final, plus named presets built once when the class loads. Constructor arguments are
 * positional in field declaration order, so a preset's meaning comes only from which slots hold
 * true. Each preset with an _INVERSE twin is paired with it during static initialization, and
 * inverse() stores the link both ways, so the two objects refer to each other for the life of the
 * class.
 */
package com.dallator.editor;

/**
 * Set of boolean flags and a level for traversing a DOM structure. Each instance
 * lazily creates and caches its inverse.
 */
public final class IterationMode {

    /** Levels of thoroughness in iterating an XML structure. */
    public static final int LEVEL_NONE  = 0;
    /**
     * Levels rise numerically from LEVEL_NONE to LEVEL_FULL; the two shorter constructors fall
     * back to LEVEL_LOW, and only the LEVEL_*_OPTIONS presets choose another level.
     */
    public static final int LEVEL_LOW   = 1;
    public static final int LEVEL_MEDIUM = 2;
    public static final int LEVEL_HIGH   = 3;
    public static final int LEVEL_FULL   = 4;

    /** All flags set, level LEVEL_LOW. */
    public static final IterationMode NO_OPTIONS = new IterationMode();

    /**
     * Sets allowInline, allowEmpty, allowSplit, allowMerge, allowSpace, allowCopy and allowDrop,
     * leaving the other six flags clear, at LEVEL_LOW.
     */
    public static final IterationMode DEFAULT_OPTIONS = new IterationMode(true, false, false, true, false, true, false, false, false, true, true, true, true);
    
    /** Inverse of default options. */
    public static final IterationMode DEFAULT_OPTIONS_INVERSE = DEFAULT_OPTIONS.inverse();
    
    /**
     * Identical to DEFAULT_OPTIONS except that allowSplit is clear.
     */
    public static final IterationMode COPY_OPTIONS = new IterationMode(true, false, false, true, false, false, false, false, false, true, true, true, true);

    /**
     * Identical to DEFAULT_OPTIONS except that allowSpace is clear.
     */
    public static final IterationMode MOVE_OPTIONS = new IterationMode(true, false, false, true, false, true, false, false, false, true, false, true, true);
    
    /**
     * Only allowEmpty, allowWrap and allowFloat are set.
     */
    public static final IterationMode STRICT_OPTIONS         = new IterationMode(false, false, false, true, true, false, true, false, false, false, false, false, false);
    
    /** Inverse of strict options. */
    public static final IterationMode STRICT_OPTIONS_INVERSE = STRICT_OPTIONS.inverse();
    
    /**
     * Only allowSplit, allowOverlap, allowTrim, allowMerge and allowSpace are set.
     */
    public static final IterationMode LOOSE_OPTIONS          = new IterationMode(false, false, false, false, false, true, false, true, true, true, true, false, false);
    
    /** Inverse of loose options. */
    public static final IterationMode LOOSE_OPTIONS_INVERSE  = LOOSE_OPTIONS.inverse();
    
    /**
     * Sets allowInline, allowMerge, allowSpace, allowCopy and allowDrop; SELECT_ALL_OPTIONS below
     * drops allowMerge and allowSpace from that set.
     */
    public static final IterationMode SELECT_OPTIONS = new IterationMode(true,  false, false, false, false, false, false, false, false, true,  true,  true,  true);

    public static final IterationMode SELECT_ALL_OPTIONS = new IterationMode(true,  false, false, false, false, false, false, false, false, false, false, true, true);
    
    /**
     * The presets from here on set one flag each, except LIST_OPTIONS and COMMENT_OPTIONS with
     * two, so each _INVERSE twin has every flag set but those; for example TEXT_OPTIONS_INVERSE
     * has allowInline clear and the other twelve set, still at LEVEL_LOW.
     */
    public static final IterationMode TEXT_OPTIONS       = new IterationMode(true,  false, false, false, false, false, false, false, false, false, false, false, false);
    /**
     * Built during class initialization, so TEXT_OPTIONS must be declared above it; the call also
     * caches this object inside TEXT_OPTIONS, so a later TEXT_OPTIONS.inverse() returns this same
     * instance.
     */
    public static final IterationMode TEXT_OPTIONS_INVERSE = TEXT_OPTIONS.inverse();
   
    /**
     * Only allowBreak is set.
     */
    public static final IterationMode ATTRIBUTE_OPTIONS         = new IterationMode(false,  true,  false, false, false, false, false, false, false, false, false, false, false);
    public static final IterationMode ATTRIBUTE_OPTIONS_INVERSE = ATTRIBUTE_OPTIONS.inverse();
    
    /**
     * Only allowNesting is set; LIST_OPTIONS adds allowBreak to it.
     */
    public static final IterationMode TAG_OPTIONS = new IterationMode(false, false,  true, false, false, false, false, false, false, false, false, false, false);
    public static final IterationMode TAG_OPTIONS_INVERSE = TAG_OPTIONS.inverse();
    public static final IterationMode LIST_OPTIONS = new IterationMode(false, true,  true, false, false, false, false, false, false, false, false, false, false);
    public static final IterationMode LIST_OPTIONS_INVERSE = LIST_OPTIONS.inverse();
    
    /**
     * By position, TABLE sets allowEmpty, STYLE allowWrap, IMAGE allowSplit, LINK allowFloat,
     * FIELD allowOverlap, FORM allowTrim, FRAME allowMerge and SCRIPT allowSpace, one flag each.
     */
    public static final IterationMode TABLE_OPTIONS = new IterationMode(false, false,  false, true, false, false, false, false, false, false, false, false, false);
    public static final IterationMode TABLE_OPTIONS_INVERSE = TABLE_OPTIONS.inverse();
    public static final IterationMode STYLE_OPTIONS = new IterationMode(false, false,  false, false, true, false, false, false, false, false, false, false, false);
    public static final IterationMode STYLE_OPTIONS_INVERSE = STYLE_OPTIONS.inverse();
    public static final IterationMode IMAGE_OPTIONS = new IterationMode(false, false,  false, false, false, true, false, false, false, false, false, false, false);
    public static final IterationMode IMAGE_OPTIONS_INVERSE = IMAGE_OPTIONS.inverse();
    public static final IterationMode LINK_OPTIONS = new IterationMode(false, false,  false, false, false, false, true, false, false, false, false, false, false);
    public static final IterationMode LINK_OPTIONS_INVERSE = LINK_OPTIONS.inverse();
    public static final IterationMode FIELD_OPTIONS = new IterationMode(false, false,  false, false, false, false, false, true, false, false, false, false, false);
    public static final IterationMode FIELD_OPTIONS_INVERSE = FIELD_OPTIONS.inverse();
    public static final IterationMode FORM_OPTIONS = new IterationMode(false, false,  false, false, false, false, false, false, true, false, false, false, false);
    public static final IterationMode FORM_OPTIONS_INVERSE = FORM_OPTIONS.inverse(); 
    public static final IterationMode FRAME_OPTIONS = new IterationMode(false, false,  false, false, false, false, false, false, false, true, false, false, false);
    public static final IterationMode FRAME_OPTIONS_INVERSE = FRAME_OPTIONS.inverse(); 
    public static final IterationMode SCRIPT_OPTIONS = new IterationMode(false, false,  false, false, false, false, false, false, false, false, true, false, false);
    public static final IterationMode SCRIPT_OPTIONS_INVERSE = SCRIPT_OPTIONS.inverse(); 
    /**
     * Sets allowMerge and allowSpace, the union of FRAME_OPTIONS and SCRIPT_OPTIONS.
     */
    public static final IterationMode COMMENT_OPTIONS = new IterationMode(false, false,  false, false, false, false, false, false, false, true, true, false, false);
    public static final IterationMode COMMENT_OPTIONS_INVERSE = COMMENT_OPTIONS.inverse(); 

    /**
     * Only allowCopy is set.
     */
    public static final IterationMode  HEADING_OPTIONS = new IterationMode(false, false, false, false, false, false, false, false, false, false, false, true, false);
    
    /**
     * Inverse of heading options.
     */
    public static final IterationMode  HEADING_OPTIONS_INVERSE = HEADING_OPTIONS.inverse();

    /**
     * Only allowDrop is set.
     */
    public static final IterationMode  PARAGRAPH_OPTIONS = new IterationMode(false, false, false, false, false, false, false, false, false, false, false, false, true);
    
    /**
     * Inverse of paragraph options.
     */
    public static final IterationMode  PARAGRAPH_OPTIONS_INVERSE = PARAGRAPH_OPTIONS.inverse();

    
     /**
      * All thirteen flags are set as in NO_OPTIONS; these three presets differ from it and from
      * one another only in level, HIGH, FULL and MEDIUM respectively.
      */
     public static final IterationMode LEVEL_THREE_OPTIONS = new IterationMode(true, true, true, true, true, true, true, true, true, true, true, true, true, LEVEL_HIGH);
     public static final IterationMode LEVEL_FOUR_OPTIONS  = new IterationMode(true, true, true, true, true, true, true, true, true, true, true, true, true, LEVEL_FULL);
     public static final IterationMode LEVEL_TWO_OPTIONS   = new IterationMode(true, true, true, true, true, true, true, true, true, true, true, true, true, LEVEL_MEDIUM);

    /**
     * Field order matches the constructor parameter order; adding or moving a flag shifts the
     * meaning of every positional preset above.
     */
    public final boolean allowInline;
    public final boolean allowBreak;
    public final boolean allowNesting;
    public final boolean allowEmpty;
    public final boolean allowWrap;
    public final boolean allowSplit;
    public final boolean allowFloat;
    public final boolean allowOverlap;
    public final boolean allowTrim;
    public final boolean allowMerge;
    public final boolean allowSpace;
    public final boolean allowCopy;
    public final boolean allowDrop;
    
    /** Iteration level, one of the LEVEL_ constants. */
    public final int  level;
    
    /**
     * Link to the paired inverse object, null until inverse() is first called; it is not final
     * because the pair is wired together only after both exist.
     */
    private IterationMode inverse;

    /**
     * Every flag true at LEVEL_LOW, the same state as NO_OPTIONS.
     */
    public IterationMode() {
        this.allowInline   = true;
        this.allowBreak    = true;
        this.allowNesting  = true;
        this.allowEmpty    = true;
        this.allowWrap     = true;
        this.allowSplit    = true;
        this.allowFloat    = true;
        this.allowOverlap  = true;
        this.allowTrim     = true;
        this.allowMerge    = true;
        this.allowSpace    = true;
        this.allowCopy     = true;
        this.allowDrop     = true;
        this.level         = LEVEL_LOW;
    }

    /**
     * Shorthand that fixes the level to LEVEL_LOW.
     */
    public IterationMode (boolean allowInline, boolean allowBreak, boolean allowNesting, boolean allowEmpty, boolean allowWrap, boolean allowSplit, boolean allowFloat, boolean allowOverlap, boolean allowTrim, boolean allowMerge, boolean allowSpace, boolean allowCopy, boolean allowDrop) {
        this(allowInline, allowBreak, allowNesting, allowEmpty, allowWrap, allowSplit, allowFloat, allowOverlap, allowTrim, allowMerge, allowSpace, allowCopy, allowDrop, LEVEL_LOW);
    }
    
    /**
     * Constructs a new set of iteration options. 
     */
    public IterationMode (boolean allowInline, boolean allowBreak, boolean allowNesting, boolean allowEmpty, boolean allowWrap, boolean allowSplit, boolean allowFloat, boolean allowOverlap, boolean allowTrim, boolean allowMerge, boolean allowSpace, boolean allowCopy, boolean allowDrop, int level) {
        this.allowInline   = allowInline;
        this.allowBreak    = allowBreak;
        this.allowNesting  = allowNesting;
        this.allowEmpty    = allowEmpty;
        this.allowWrap     = allowWrap;
        this.allowSplit    = allowSplit;
        this.allowFloat    = allowFloat;
        this.allowOverlap  = allowOverlap;
        this.allowTrim     = allowTrim;
        this.allowMerge    = allowMerge;
        this.allowSpace    = allowSpace;
        this.allowCopy     = allowCopy;
        this.allowDrop     = allowDrop;
        // The level is stored as given, without checking it against the LEVEL_ constants.
        this.level         = level;
    }

    /**
     * Returns an IterationMode object with inverted flags to that of this object. If the field
     * <code>inverse</code> has already been set by a previous call then that object will just be returned.
     * @return The opposite of this object.
     */
    public IterationMode inverse() {
        // The first call builds the negated object; the level is copied rather than inverted, so a
        // LEVEL_HIGH mode yields a LEVEL_HIGH inverse.
        if (null == inverse) {
            inverse = new IterationMode(!allowInline, !allowBreak, !allowNesting, !allowEmpty, !allowWrap, !allowSplit, !allowFloat, !allowOverlap, !allowTrim, !allowMerge, !allowSpace, !allowCopy, !allowDrop, level);
            // Linking back makes x.inverse().inverse() return x itself instead of allocating a
            // third object, and keeps each _INVERSE preset identical to what inverse() returns
            // later.
            inverse.inverse = this;
        }
        return inverse;
    }
    
}
