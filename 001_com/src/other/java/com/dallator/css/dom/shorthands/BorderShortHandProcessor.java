/*
 * Expands border into twelve longhands by copying its value to the four side shorthands,
 * border-top to border-left, and letting each side's processor split its copy into width, style
 * and color. Results are laid out three per side in side order, so top fills slots 0 to 2 and left
 * fills slots 9 to 11.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.NonOMProperty;

class BorderShortHandProcessor extends ShortHandProcessor {
    private static final String[] SIDE_NAMES = {"border-top", "border-right", "border-bottom", "border-left"};
    /**
     * The order must match SIDE_NAMES, since the loop pairs sideProperties[i] with
     * SIDE_PROCESSORS[i]; DefaultShortHandProcessor also indexes this array with its
     * BORDER_*_SHORTHAND constants.
     */
    static final AbstractShortHandProcessor[] SIDE_PROCESSORS = new AbstractShortHandProcessor[] {
        new BorderStyleShortHandProcessor("border-top", 
                new String[] {"border-top-width", "border-top-style", "border-top-color"}),
                
        new BorderStyleShortHandProcessor("border-right", 
            new String[] {"border-right-width", "border-right-style", "border-right-color"}),
        
        new BorderStyleShortHandProcessor("border-bottom", 
            new String[] {"border-bottom-width", "border-bottom-style", "border-bottom-color"}),

        new BorderStyleShortHandProcessor("border-left", 
            new String[] {"border-left-width", "border-left-style", "border-left-color"})
    };
    
    
    BorderShortHandProcessor() {
        super("border");
    }

    public NonOMProperty[] resolveShortHandProperty(NonOMProperty pProperty) {
        NonOMProperty[] rval = null;
        
        NonOMProperty[] sideProperties = DuplicatingShortHandProcessor.duplicateValue(pProperty, SIDE_NAMES);
        NonOMProperty[] sideResults;
        // The twelve-slot array is created only when some side yields a result; otherwise null is
        // returned, and a side returning null leaves its three slots null. Example: bottom is i=2
        // and lands in slots 6, 7 and 8.
        for (int i = sideProperties.length -1; i >=0; i-- ) {
            sideResults = SIDE_PROCESSORS[i].resolveShortHandProperty(sideProperties[i]);
            if (sideResults != null) {
                if (rval == null)
                    rval = new NonOMProperty[SIDE_NAMES.length * 3];
                assert sideResults.length == 3;
                // 3 is from subshorthand: BorderStyle
                System.arraycopy(sideResults, 0, rval, i * 3, 3);
            }
        }
        return rval;
    }
}
