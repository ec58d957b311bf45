/*
 * Supplies container element names: the defaults gathered by the inherited
 * getContainerElements(list) overload, followed by any extra names. The result is cached in one
 * array that is rebuilt whenever a different extra array is set.
 */
package com.dallator.eong.container;

import com.dallator.edf.xhtml.XHTMLContainerConfig;

import java.util.ArrayList;
import java.util.Arrays;

public class ExtendedContainerConfig extends XHTMLContainerConfig
{
    private String [] extraElements;

    /**
     * Built during field initialization, while extraElements is still null, so a fresh instance
     * reports only the defaults until setExtraElements runs.
     */
    private String [] allElements = buildElements();

    public ExtendedContainerConfig()
    {
    }

    public ExtendedContainerConfig( String [] extraElements )
    {
        setExtraElements( extraElements );
    }

    public void setExtraElements( String [] extraElements )
    {
        // The check compares references, so changing the current array in place and passing it
        // again does not rebuild the cache.
        if (extraElements != this.extraElements)
        {
            this.extraElements = extraElements;
            allElements = buildElements();
        }
    }

    public String [] getExtraElements()
    {
        return extraElements;
    }

    @Override
    public String [] getContainerElements()
    {
        return allElements;
    }

    // Default container elements followed by the extra ones, if any.
    private String [] buildElements()
    {
        ArrayList list = new ArrayList<>();
        getContainerElements( list );

        if(extraElements != null)
            list.addAll( Arrays.asList( extraElements ) );

        return (String [])list.toArray( new String[0] );
    }
}
