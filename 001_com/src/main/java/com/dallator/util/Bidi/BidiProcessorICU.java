/*
 * Wraps ICU4J's Bidi and ArabicShaping classes behind the BidiProcessor API. setText builds a
 * fresh Bidi analysis of one string, and the run queries read that analysis, so setText must be
 * called first. writeReverse and arabicShape change their input only when isReorderText() is true;
 * otherwise they return it as is.
 */
package com.dallator.util.Bidi;

import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;

/**
 * Implementation of an BiDi/Shaping processor that wraps the 
 * BiDi/Shaping utils in ICU4J
 */
public class BidiProcessorICU extends BidiProcessor {
    
    /**
     * Null until the first setText call, and replaced on each call, so run indices always refer to
     * the latest text.
     */
    private Bidi bidi = null;

    public BidiProcessorICU(boolean reorderText) {
        super(reorderText);
    }

    public void setText(String inString, boolean isLeftToRight) {        
        // 0: left-to-right, 1: right-to-left
        bidi = new Bidi(inString, isLeftToRight ? 0 : 1);
    }
    
    public boolean isLeftToRight() {
        return bidi.isLeftToRight();
    }
    
    public int getRunCount() {
        return bidi.getRunCount();
    }

    public byte getRunLevel(int runIndex) {
        return (byte)bidi.getRunLevel(runIndex);
    }    

    public int getRunLimit(int runIndex) {
        return bidi.getRunLimit(runIndex);
    }

    /**
     * Reorders runArray in place by the levels in levelArray; the level array's length sets how
     * many entries move, so runArray needs at least that many.
     */
    public void reorderVisually(Object[] runArray, byte[] levelArray) {
        Bidi.reorderVisually(levelArray, 0, runArray, 0, levelArray.length);
    }
    
    public String writeReverse(String inString) {
        return isReorderText()?Bidi.writeReverse(inString, 3):inString;
    }
    
    public String arabicShape(String inString) {
        if (isReorderText()) {
            ArabicShaping shaper = new ArabicShaping(8);
            try {
                // A new shaper is built on every call, and a shaping failure returns the input
                // unchanged.
                return shaper.shape(inString);
            } catch (ArabicShapingException e) {
                return inString;
            }            
        } else {
            return inString;
        }
    }        
}
