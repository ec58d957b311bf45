package com.dallator.edf;

/**
 * Flags that choose which kinds of element count as editable when iterating; the fields are final,
 * so shared instances can be reused.
 */
public class EditableElementConfig
{
	/**
	 * The shared instance with every element kind enabled and fragment iteration off.
	 */
	public static final EditableElementConfig ALL = new EditableElementConfig();

	public static final EditableElementConfig INLINE_ONLY = new EditableElementConfig(
			false,	// iterate parts
			true,	// character ranges
			true,	// generated elements
			true,	// replaced inline elements
			false,	// empty block boxes
			false	// replaced block elements
		);

	public static final EditableElementConfig FRAGMENTS_INLINE_ONLY = new EditableElementConfig(
			true,	// iterate parts
			true,	// character ranges
			true,	// generated elements
			true,	// replaced inline elements
			false,	// empty block boxes
			false	// replaced block elements
		);

	/**
	 * Only empty blocks and replaced block elements; the text and inline kinds are off.
	 */
	public static final EditableElementConfig EMPTY_BLOCK = new EditableElementConfig(
			false,	// iterate parts
			false,	// character ranges
			false,	// generated elements
			false,	// replaced inline elements
			true,	// empty block boxes
			true	// replaced block elements
		);

	public final boolean fragmentIteration;
	public final boolean useTextNodes;
	public final boolean useGeneratedInlineElements;
	public final boolean useReplacedInlineElements;
	public final boolean useEmptyBlockElements;
	public final boolean useReplacedBlockElements;

	/**
	 * Default: everything enabled except fragment iteration, the same as ALL.
	 */
	public EditableElementConfig()
	{
		this.fragmentIteration 					= false;
		this.useTextNodes 						= true;
		this.useGeneratedInlineElements 		= true;
		this.useReplacedInlineElements 			= true;
		this.useEmptyBlockElements 				= true;
		this.useReplacedBlockElements 			= true;
	}

	/**
	 * The arguments follow the field order, the same order as the named comments on the shared
	 * constants.
	 */
	public EditableElementConfig(final boolean fragmentIteration, final boolean useTextNodes, final boolean useGeneratedInlineElements, final boolean useReplacedInlineElements, final boolean useEmptyBlockElements, final boolean useReplacedBlockElements)
	{
		this.fragmentIteration = fragmentIteration;
		this.useTextNodes = useTextNodes;
		this.useGeneratedInlineElements = useGeneratedInlineElements;
		this.useReplacedInlineElements = useReplacedInlineElements;
		this.useEmptyBlockElements = useEmptyBlockElements;
		this.useReplacedBlockElements = useReplacedBlockElements;
	}

}
