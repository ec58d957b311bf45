package com.dallator.xml.core.view.layout.replaced;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.support.InitialValues;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.replacedElements.ReplacedElement;

/**
 * Encapsulates information relating to replaced elements.
 *
 */
public final class ReplacedElementStyle {

	/**
	 * Both positions start at this value, and reset restores them to it.
	 */
	private static final LengthValue DEFAULT_POSITION = LengthValue.halfPercentValue;

	private final LayoutBox element;
    private ReplacedElement replacedElement;

    private CssKeyword objectFit = CssKeyword.FILL;
    private LengthValue horizontalPosition = DEFAULT_POSITION;
    private LengthValue verticalPosition = DEFAULT_POSITION;
    /**
     * Stays null until updateStyle has run.
     */
    private BreakMode breakMode;


    public ReplacedElementStyle(LayoutBox element)
    {
    	this.element = element;
    }

    /**
     * Retrieve the layout context node of this replaced element.
     * @return  Layout context node (LayoutBox instance).
     */
    public LayoutBox getElement()
    {
        return this.element;
    }

    /**
     * Retrieves the replaced element of this context.
     * @return The replaced element or <code>null</code> if none is loaded.
     */
    public ReplacedElement getReplacedElement()
    {
        return this.replacedElement;
    }

    /**
     * Loads this replaced element if it exists.
     * @return <code>true</code> if a replaced element is available.
     */
    public boolean loadReplacedElement() {
    	// The element is created only once and reused until releaseReplacedElement clears it. If
    	// creation yields null, the next call tries again.
    	if (this.replacedElement == null) {
            this.replacedElement = this.element.getLayoutContext().getContextReplacedElementFactory().createReplacedElement( this.element );
            if (this.replacedElement != null) {
                // The context is attached before layout() runs.
                this.replacedElement.setContext( new ReplacedElementAdapter( this.element ) );
                this.replacedElement.layout();
            }
        }

        /* Return false if either the replaced element is broken or there is no replaced element. */
        return this.replacedElement != null;
    }

    /**
     * Deletes this replaced element.
     */
    public void releaseReplacedElement()
	{
		/* Must be cleared before the loadReplacedElement method is called. */
		if( this.replacedElement != null ) {
			// reset is called before the reference is dropped, so the next load creates a fresh
			// element.
			this.replacedElement.reset();
			this.replacedElement = null;
		}
	}

    /**
     * Retrieve the object fit value.
     * @return The object fit keyword.
     */
    public CssKeyword getObjectFit()
    {
        return this.objectFit;
    }

    /**
     * Retrieves the horizontal object position.
     * @return The horizontal position.
     */
    public LengthValue getHorizontalPosition()
    {
        return this.horizontalPosition;
    }

    /**
     * Retrieves the vertical position of this replaced element.
     * @return The vertical position.
     */
    public LengthValue getVerticalPosition()
    {
        return this.verticalPosition;
    }

    public BreakMode getBreakMode()
    {
        return this.breakMode;
    }

    /**
     * Retrieves the object position information and initializes the
     * corresponding fields.
     */
    private void readObjectPosition()
    {
    	ComputedValue position = element.getCssValue( CssProperty.OBJECT_POSITION );
        // With two items, the first is horizontal and the second vertical. A single top or bottom
        // keyword sets the vertical position. Any other single value sets the horizontal one, and
        // the other axis gets the default.
        if ( position.getItemCount() > 1 ) {
            this.readPosition( position.getItemAt( 0 ), false);
            this.readPosition( position.getItemAt( 1 ), true );
        } else {
        	CssKeyword identValue = position.getIdentValue();

            // first value can be horizontal or vertical
            if ( identValue == CssKeyword.TOP || identValue == CssKeyword.BOTTOM ) {
                this.horizontalPosition = DEFAULT_POSITION;
                this.readPosition( position, true );
            }
            else {
                this.readPosition( position, false);
                this.verticalPosition = DEFAULT_POSITION;
            }
        }
    }

    /**
     * Reads and sets the positions.
     *
     * @param position is the position value
     * @param isY is true for the y-axis and false for x-axis.
     */
    private void readPosition(ComputedValue position, boolean isY )
    {
        ViewRoot viewRoot = this.element.getLayoutContext();

        // Keywords become percentages: left and top 0%, center 50%, right and bottom 100%. Other
        // keywords reach toLengthValue unchanged.
        if ( position.isIdent() && position.getIdentValue() != null )
        {
            switch (position.getIdentValue())
            {
                case LEFT:
                case TOP:
                    position = InitialValues.zeroPercent;
                    break;
                case CENTER:
                    position = InitialValues.fiftyPercent;
                    break;
                case RIGHT:
                case BOTTOM:
                    position = InitialValues.hundredPercent;
                    break;
            }
        }

    	if ( isY )
            // y-value
            this.verticalPosition = viewRoot.getContextLengthFactory().resolveValue( position );
        else
            // x-value
            this.horizontalPosition = viewRoot.getContextLengthFactory().resolveValue( position );
    }

    private BreakMode computeBreakMode()
    {
    	// A mode other than NONE needs a breakable element, a slice value of auto or avoid, a
    	// context that allows breaks inside it, and no out-of-flow box up to its fragmentainer.
    	if ( this.element.isBreakable() )
        {
            BreakMode mode;
            switch ( this.element.getIdentValueOrInitial( CssProperty.RO_OBJECT_SLICE ) )
            {
                case AUTO:
                    mode = BreakMode.AUTO;
                    break;
                case AVOID:
                    mode = BreakMode.AVOID;
                    break;
                default:
                    return BreakMode.NONE;
            }

            /* Check if the replaced element may be broken across fragmentainers. */
            if ( this.element.getContextFragmentBreaker().allowsBreakAfter( this.element )
                    && !this.element.getContextFragmentBreaker().canBreakAcrossNodes( this.element ) )
                return mode;
            else
                return BreakMode.NONE;
        }else
        	return BreakMode.NONE;

    }

    public void updateStyle()
    {
    	// Exceptions from loading or updating the replaced element are logged and swallowed. The
    	// fields set above keep their new values.
    	this.objectFit = this.element.getIdentValueOrInitial( CssProperty.OBJECT_FIT );
        this.readObjectPosition();
        this.breakMode = this.computeBreakMode();
        try {
			this.loadReplacedElement();
	        if( this.replacedElement != null ) {
	        	this.replacedElement.updateStyle();
	        }
        } catch (Exception e) {
        	this.element.getLog().throwable( e, "Unable to update style of replaced element" );
        }
    }

    /**
     * Resets this container for removal.
     */
    public void reset()
	{
		// objectFit and breakMode keep their values.
		this.releaseReplacedElement();
	    this.horizontalPosition = DEFAULT_POSITION;
	    this.verticalPosition = DEFAULT_POSITION;
	}

    public static enum BreakMode
    {
    	NONE,
    	AVOID,
    	AUTO
    }
}
