/*
 * Declares constants for the -ro- prefixed CSS extensions: string property names, and short codes
 * for keyword values that continue on from the base CSSPropertyConstants set. ROCSSPropertiesUtil
 * pairs these codes with keyword strings in both directions. CSS_MAXIMUM_NUMERICAL sizes that
 * lookup table, so every code must stay below it. Interface fields are implicitly public, static
 * and final, so any implementor can use these names unqualified.
 */
package com.dallator.css;

public interface ROCSSProperties extends CSSPropertyConstants
{
  
	/**
	 * Property names for priority, replaced-element and context settings.
	 */
	public static final String RO_PRIORITY_PROPERTY   = "-ro-priority";
	public static final String RO_REPLACED_ELEMENT_PROPERTY = "-ro-replacedelement";
	public static final String RO_CONTEXT_PROPERTY   = "-ro-context";
		
	/**
	 * Property names that size the page boxes: media, bleed width, crop and art.
	 */
	public static final String RO_MEDIA_SIZE_PROPERTY = "-ro-media-size";
	public static final String RO_BLEED_PROPERTY	   = "-ro-bleed-width";
	public static final String RO_CROP_SIZE_PROPERTY  = "-ro-crop-size";
	public static final String RO_ART_SIZE_PROPERTY   = "-ro-art-size";
	
	/* marks property */
	public static final String RO_MARKS_PROPERTY = "-ro-marks";
	/**
	 * Width and colour of the marks named by RO_MARKS_PROPERTY.
	 */
	public static final String RO_MARKS_WIDTH_PROPERTY = "-ro-marks-width";
	public static final String RO_MARKS_COLOR_PROPERTY = "-ro-marks-color";
	
	/* colorbars properties */
	public static final String RO_COLORBAR_TOP_LEFT_PROPERTY = "-ro-colorbar-top-left";
	/**
	 * Eight colorbar positions, each named by the page edge first and then the end of that edge.
	 */
	public static final String RO_COLORBAR_TOP_RIGHT_PROPERTY = "-ro-colorbar-top-right";
	public static final String RO_COLORBAR_BOTTOM_LEFT_PROPERTY = "-ro-colorbar-bottom-left";
	public static final String RO_COLORBAR_BOTTOM_RIGHT_PROPERTY = "-ro-colorbar-bottom-right";
	public static final String RO_COLORBAR_LEFT_TOP_PROPERTY = "-ro-colorbar-left-top";
	public static final String RO_COLORBAR_LEFT_BOTTOM_PROPERTY = "-ro-colorbar-left-bottom";
	public static final String RO_COLORBAR_RIGHT_TOP_PROPERTY = "-ro-colorbar-right-top";
	public static final String RO_COLORBAR_RIGHT_BOTTOM_PROPERTY = "-ro-colorbar-right-bottom";

        /* multi-column layout property names */
        public static final String RO_COLUMN_WIDTH_PROPERTY_NAME    = "-ro-column-width";
        /**
         * Multi-column layout names; -ro-columns and -ro-column-rule sit next to the longhands
         * they combine.
         */
        public static final String RO_COLUMN_COUNT_PROPERTY_NAME    = "-ro-column-count";
        public static final String RO_COLUMNS_PROPERTY_NAME         = "-ro-columns";
        public static final String RO_COLUMN_GAP_PROPERTY_NAME      = "-ro-column-gap";
        public static final String RO_COLUMN_RULE_WIDTH_PROPERTY_NAME    = "-ro-column-rule-width";
        public static final String RO_COLUMN_RULE_STYLE_PROPERTY_NAME    = "-ro-column-rule-style";
        public static final String RO_COLUMN_RULE_COLOR_PROPERTY_NAME    = "-ro-column-rule-color";
        public static final String RO_COLUMN_RULE_PROPERTY_NAME         = "-ro-column-rule";
        public static final String RO_COLUMN_BREAK_BEFORE_PROPERTY_NAME    = "-ro-column-break-before";
        public static final String RO_COLUMN_BREAK_AFTER_PROPERTY_NAME     = "-ro-column-break-after";
        public static final String RO_COLUMN_SPAN_PROPERTY_NAME           =  "-ro-column-span";
        public static final String RO_COLUMN_FILL_NAME                    =  "-ro-column-fill";

	/* CSS values begin with 389 */
	public static final short CSS_RO_DEFAULT = 389;
	/**
	 * Codes run upward from CSS_RO_DEFAULT at 389, one per keyword.
	 */
	public static final short CSS_RO_DOCUMENT = 390;

	/* RA sizes */ 
	public static final short RO_RA8 = 391;
	/**
	 * RA codes count down in size: RA8 is 391 and RA0 is 399, so a smaller paper number gets a
	 * larger code.
	 */
	public static final short RO_RA7 = 392;
	public static final short RO_RA6 = 393;
	public static final short RO_RA5 = 394;
	public static final short RO_RA4 = 395;
	public static final short RO_RA3 = 396;
	public static final short RO_RA2 = 397;
	public static final short RO_RA1 = 398;
	public static final short RO_RA0 = 399;

	/* SRA sizes */  
	public static final short RO_SRA8 = 400;
	/**
	 * SRA codes follow on directly from RA0, from 400 to 408.
	 */
	public static final short RO_SRA7 = 401;
	public static final short RO_SRA6 = 402;
	public static final short RO_SRA5 = 403;
	public static final short RO_SRA4 = 404;
	public static final short RO_SRA3 = 405;
	public static final short RO_SRA2 = 406;
	public static final short RO_SRA1 = 407;
	public static final short RO_SRA0 = 408;

    /**
     * Codes for the page box keywords trim, bleed, media, crop and art, 409 to 413.
     */
    public static final short RO_TRIM = 409;
    public static final short RO_BLEED = 410;
    public static final short RO_MEDIA = 411;
    public static final short RO_CROP = 412;
    public static final short RO_ART = 413;

	public static final short RO_NONE = 414;
    public static final short RO_REGISTRATION = 414;

    // For use by colorbars
    public static final short RO_COLORBAR_GRADIENT_TINT = 415;
    /**
     * Keyword codes for colorbar styles.
     */
    public static final short RO_COLORBAR_PROGRESSIVE_COLOR = 416;

    /**
     * Balance keyword codes, 417 to 419.
     */
    public static final short RO_BALANCE = 417;
    public static final short RO_BALANCE_PROTOTYPE = 418;
    public static final short RO_BALANCE_MULTILAYOUT = 419;
    
    public static final short RO_ALL = 420;

    /**
     * One above the largest code, RO_ALL at 420. It is the length of ROCSSPropertiesUtil's name
     * array and the exclusive upper bound in getStringPropertyValue. A new code of 421 or more
     * would make buildStringNames throw ArrayIndexOutOfBoundsException during class
     * initialisation.
     */
    public static final short CSS_MAXIMUM_NUMERICAL = 421;

}
