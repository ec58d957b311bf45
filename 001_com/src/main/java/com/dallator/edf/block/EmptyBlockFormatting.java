/*
 * Public subclass of ElementFormattingOperation for empty blocks that adds no members of its own.
 */
package com.dallator.edf.block;

import com.dallator.edf.editop.ElementFormattingOperation;

public class EmptyBlockFormatting extends ElementFormattingOperation {

}
