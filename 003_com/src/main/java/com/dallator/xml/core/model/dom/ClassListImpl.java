/*
 * Keeps an element's class tokens as an ordered set with no duplicates and mirrors that set to the
 * element's class attribute. The constructor holds the element only weakly and seeds the set from
 * whichever attribute the document's CSS configuration reports as the class attribute. Reads use
 * the set alone, while each mutator that changes it calls updateOwnerAttribute, which writes the
 * joined value back through the configuration. Parsing and writing back share the updating
 * counter, so while one of them runs, a call to the other on this instance is skipped instead of
 * looping.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.css.DomStyleHelper;
import com.dallator.util.ClassNames;
import com.dallator.util.CollectionUtils;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.bom.script.JsToString;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.model.style.CssAttributeHandler;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

@JsToString
public final class ClassListImpl implements ClassList

{
    private static final String SEPARATOR = TextUtils.SPACE_STRING;
    /**
     * Space, carriage return, line feed, tab and form feed each separate tokens.
     */
    static final String DELIMITERS = " \r\n\t\f";
    /**
     * Weak, so this list alone does not keep the element reachable; once it is collected, getOwner
     * returns null.
     */
    private final Reference<PSVIElementNSImplExt> ownerRef;
    /**
     * Created lazily and reset to null by removeAllClasses, so every reader checks for null before
     * using it.
     */
    private LinkedHashSet<String> classes;
    private int updating;


    public ClassListImpl(PSVIElementNSImplExt element)
    {
        super();
        ownerRef = new WeakReference(element);
        Attr x = findClassAttribute();
        if(x != null)
            parseClasses(x.getValue());
    }

 
    // writes the current classes back to the owner's class attribute (guarded against re-entrance)
    private void updateOwnerAttribute()
    {
        if(updating == 0)
        {
            updating++;
            try
            {
                PSVIElementNSImplExt owner = getOwner();
                CssAttributeHandler cfg = getCssConfiguration(); // null when there is no owner
                // Without a configuration nothing can be written, so the local set is emptied to
                // match.
                if(cfg != null)
                    cfg.setClassAttribute(owner, getValue());
                else if(classes != null)
                    classes.clear();
            }
            finally
            {
                // Decremented in finally so that an exception from setClassAttribute does not
                // leave later write-backs and parses disabled for good.
                updating--;
            }
        }
    }

    /**
     * Replaces the whole set instead of merging into it, and is skipped entirely while updating is
     * non-zero. Example: "b  a\tb" yields b then a, and getValue then gives "b a".
     */
    void parseClasses(String t)
    {
    	if(updating == 0)
    	{
    		updating++;
            try
            {
                if(TextUtils.isEmpty((CharSequence) t))
                {
                	if(classes != null)
                		classes.clear();
                }
                else
                {
                    if(classes == null)
                    	classes = new LinkedHashSet<>();
                    else
                    	classes.clear();
                    
                    for(StringTokenizer st = new StringTokenizer(t, DELIMITERS); st.hasMoreTokens();)
                    {
                    	String token = st.nextToken();
                    	if(!token.isEmpty())
                    		classes.add(token);
                    }
                }
            }
            finally
            {
                updating--;
            }
    	}
    }

    
    // API
    
    @Override
    public boolean addClass(String token)
    {
    	if(classes == null)
    		classes = new LinkedHashSet<>();
    	// Only a real addition triggers a write-back; adding a token that is already present
    	// returns false and leaves the attribute alone.
    	boolean result = classes.add(token);
    	if(result)
    		updateOwnerAttribute();
        return result;
    }

    @HideFromJs
    @Override
    public Collection<String> getClasses()
    {
        // Returns a copy, so changes to the result never reach the attribute; returns null when no
        // set exists yet.
        return classes != null? new LinkedHashSet(classes): null;
    }

    @Override
    public void removeAllClasses()
    {
    	// Drops the set instead of clearing it, so the write-back below builds the attribute value
    	// from a null set.
    	classes = null;
    	updateOwnerAttribute();
    }

    @Override
    public boolean removeClass(String token)
    {
    	boolean removed = false;
    	if(classes != null)
    		removed = classes.remove(token);
        if(removed)
        	updateOwnerAttribute();
        return removed;
    }

    @Override
    public int getSize()
    {
        return classes != null? classes.size(): 0;
    }

    @Override
    public boolean hasClass(String token)
    {
        return classes != null && classes.contains(token);
    }

    @Override
    public String[] toArray()
    {
    	// Returns null, not an empty array, both when no set exists and when the set is empty.
    	if(classes != null)
    	{
    		int length = classes.size();
    		if(length > 0)
    		{
    	        String[] result = new String[length];
    	        int c = 0;
    			for(String token: classes)
    				result[c++] = token;
    	        return result;
    		}
    	}
		return null;
    }

    @Override
    public int getLength()
    {
        return getSize();
    }

    @Override
    public String item(int index)
    {
        return classes != null? (String)ClassNames.elementAt(classes, index): null;
    }

    @Override
    public void add(String... token)
    {
        if(token != null)
            for(String t: token)
                addClass(t);
    }

    @Override
    public void remove(String... token)
    {
        if(token != null)
            for(String t: token)
                removeClass(t);
    }

    @Override
    public boolean toggle(String token)
    {
    	// The result tells whether the token is present afterwards.
    	if(hasClass(token))
    	{
    		removeClass(token);
    		return false;
    	}
    	addClass(token);
        return true;
    }

    @Override
    public boolean toggle(String token, boolean force)
    {
    	// With force true this only ever adds and returns true; with force false it only ever
    	// removes and returns false. With "a" present, toggle("a", true) changes nothing and
    	// returns true.
    	if(hasClass(token))
    	{
        	if(force)
        		return true;
    		removeClass(token);
    		return false;
    	}
    	if(!force)
    		return false;
    	addClass(token);
        return true;
    }

    @Override
    public boolean contains(String token)
    {
        return hasClass(token);
    }

    @Override
    public boolean replace(String oldToken, String newToken)
    {
    	if(classes != null && classes.contains(oldToken))
    	{
    		// Rebuilt in order so the new token takes the old token's position. If newToken is
    		// already present it is not repeated: replacing b with a in "a b c" gives "a c".
    		LinkedHashSet<String> newClasses = new LinkedHashSet<>(classes.size());
    		for(String c: classes)
    			if(c.equals(oldToken))
    				newClasses.add(newToken);
    			else
    				newClasses.add(c);
    		classes = newClasses;
	    	updateOwnerAttribute();
    		return true;
    	}
        return false;
    }

    public String getValue()
    {
        return CollectionUtils.join(classes, SEPARATOR);
    }

    /**
     * Parsing runs first, then the normalized value is written back, so "a  a b" is stored as "a
     * b".
     */
    public void setValue(String classValue)
    {
    	parseClasses(classValue);
        updateOwnerAttribute();
    }

    @Override
    public boolean supports(String token)
    {
        throw JsToolkit.ErrorBuilder.build("DOMTokenList has no supported tokens.");
    }

    @Override
    public String toString()
    {
        return getValue();
    }

    
    private PSVIElementNSImplExt getOwner()
    {
        return ownerRef.get();
    }

    private CssAttributeHandler getCssConfiguration()
    {
        PSVIElementNSImplExt owner = getOwner();
        // Assumes the owner's document is a PSVIDocumentImplExt; the cast throws otherwise.
        return owner != null? ((PSVIDocumentImplExt)owner.getOwnerDocument()).getCSSConfiguration(): null;
    }
    
	private Attr findClassAttribute()
	{
        PSVIElementNSImplExt element = getOwner();
        if(element != null && element.hasAttributes())
        {
            DomStyleHelper cfg = getCssConfiguration();
            if(cfg != null)
            {
    			NamedNodeMap atts = element.getAttributes();
                // Scans backwards from the last attribute, so if several attributes match, the
                // last one in the map wins.
                for(int i = atts.getLength() - 1; i >= 0; i--)
                {
                    Attr att = (Attr)atts.item(i);
                    if(cfg.isClassAttribute(att))
                        return att;
                }
            }
        }
		return null;
	}

}
