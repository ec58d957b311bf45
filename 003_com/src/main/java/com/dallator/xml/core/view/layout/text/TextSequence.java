/*
 * Offset-addressable text of laid-out content: a CharSequence that also slices by offsets or DOM
 * ranges, converts between offsets and DOM positions or ranges, and gives the cascaded style at an
 * offset. AbstractTextSequence implements it.
 */
package com.dallator.xml.core.view.layout.text;

import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRange;
import com.dallator.xml.core.view.layout.BoxPosition;

import org.w3c.dom.ranges.Range;

public interface TextSequence
    extends CharSequence
{
    public TextSequence slice( int start, int end );
    public TextSequence sliceByRange( Range range );
    public String textBetween( int start, int end );
    public int offsetOf( DomPosition point );
    
    public DomPosition positionBefore( int offset );

    public DomPosition positionAfter( int offset );

    public BoxPosition nodeBefore( int offset );

    public BoxPosition nodeAfter( int offset );

    public DomRange rangeBetween( int start, int end );
    
    public CascadedStyle boxAt( int offset );

    public String toString();
}
