package com.dallator.edf.inline;

import com.dallator.edf.editop.ElementFormattingOperation;

/**
 * Element formatting operation for inline content.
 *
 */
public class InlineOperation extends ElementFormattingOperation
{
}
