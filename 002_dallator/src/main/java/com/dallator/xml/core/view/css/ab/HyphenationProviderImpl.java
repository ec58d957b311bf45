/*
 * Implements HyphenationProvider on the Hyphenator class and wraps its Hyphenation result in an
 * adapter that answers out-of-range indexes with -1 or null instead of throwing. Language codes
 * with a region are split before the call.
 */
package com.dallator.xml.core.view.css.ab;

import com.dallator.apache.fop.hyphenation.Hyphenation;
import com.dallator.apache.fop.hyphenation.Hyphenator;
import org.w3c.dom.css.CSSValue;

public class HyphenationProviderImpl implements HyphenationProvider {

    // set once the hyphenator has thrown an Error; hyphenation is skipped from then on
    private boolean failed = false;
    
    static class HyphenationAdapter implements Hyphenation2 {

    	private Hyphenation hyphenation;
    	
    	HyphenationAdapter(Hyphenation result) {
			hyphenation = result;
		}
    	
		@Override
		public int getHyphenationPoint(int i) {
			if (isInvalidIndex(i))
				return -1;
			return hyphenation.getHyphenationPoints()[i];
		}

		@Override
		public String getPreHyphenText(int i) {
			if (isInvalidIndex(i))
				return null;
			return hyphenation.getPreHyphenText(i);
		}

		@Override
		public String getPostHyphenText(int i) {
			if (isInvalidIndex(i))
				return null;
			return hyphenation.getPostHyphenText(i);
		}

		@Override
		public int getPointCount() {
			// A null wrapped result counts as zero points, so the controller's positionCount
			// checks end early.
			return hyphenation != null ? hyphenation.length() : 0;
		}
    	
		private boolean isInvalidIndex(int i) {
			// Indexes are checked against the points array, so a null array makes every index
			// invalid.
			return hyphenation == null || i < 0 || hyphenation.getHyphenationPoints() == null || i >= hyphenation.getHyphenationPoints().length;
		}
		
		@Override
		public String toString() {
			return hyphenation != null ? hyphenation.toString() : super.toString();
		}
    }

    @Override
    public Hyphenation2 hyphenate(String lang, CSSValue hyphenateResource, String word) {
        if (failed)
            return null;

        assert lang != null;

        // split "ll-CC" / "ll_CC" into language and country
        String country = null;
        int l = lang.length();
        // "de-CH" gives language "de" and country "CH", and "de-" gives "de" with no country.
        // Codes whose third character is not a separator, such as "deu", pass through whole.
        if (l > 2 && (lang.charAt(2) == '-' || lang.charAt(2) == '_')) {
            if (l > 3)
                country = lang.substring(3);
            lang = lang.substring(0, 2);
        }
        try {
            Hyphenation hyphenation = Hyphenator.hyphenate(lang, country, word, 1, 1);
            if (hyphenation == null)
                return null;
            
            return new HyphenationAdapter(hyphenation);
        } catch (Error e) {
            failed = true;
        }
        return null;
    }
}
