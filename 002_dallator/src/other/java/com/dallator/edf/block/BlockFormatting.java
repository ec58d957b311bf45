package com.dallator.edf.block;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.format.FormatMapper;
import com.dallator.edf.format.FormatValue;

import java.util.Collection;

/**
 * An edit operation to apply formats to blocks.
 * <p>
 * The object iterates over all blocks to set special formats.
 * 
 */
public class BlockFormatting extends EditOperation {

	private Collection blocks;

	private FormatValue blockFormat;

	private FormatMapper formatFilter;

	/**
	 * Creates a new edit operation for the specified editor kit.
	 * 
	 * @param editorKit
	 *           the editor kit to operate on.
	 */
	public BlockFormatting(XMLEditorKit editorKit) {
		super(editorKit, "Block Iteration Formatting");
	}

	/**
	 * Sets the collection of blocks to process.
	 * 
	 * @param blocks
	 *           the collection of blocks to process.
	 */
	public void setBlocks(Collection blocks) {
		this.blocks = blocks;
	}

	/**
	 * Sets the block theme to apply.
	 * <p>
	 * For each block and themes the special formats are retrieved from the
	 * EditorKit. To exclude formats required for layout and correct structure use
	 * a format filter.
	 * 
	 * @param format
	 *           the block theme to apply to all blocks.
	 */
	public void setBlockFormat(FormatValue format) {
		this.blockFormat = format;
	}

	/**
	 * Sets the format filter.
	 * 
	 * @param filter
	 *           the format filter for all formats to be applied.
	 */
	public void setFormatFilter(FormatMapper filter) {
		this.formatFilter = filter;
	}

	/**
	 * Executes the edit operation.
	 */
	@Override
	public void doEdit() {
		// Nothing is done unless blocks, theme and filter are all set. A filter that maps to null
		// skips that block.
		if (blocks != null && blockFormat != null && formatFilter != null) {
			XMLEditorKit editorKit = getEditorKit();
			// One format action is reused for all blocks; it carries this operation's items and
			// silent flag.
			BlockFormatAction blockFormatAction = new BlockFormatAction(editorKit);
			blockFormatAction.setItems(readItems());
			blockFormatAction.setSilent(isSilent());
			for (Object blockObj : blocks) {
				if (blockObj instanceof BlockRange) {
					BlockRange block = (BlockRange) blockObj;
					FormatValue blockThemeFormat = editorKit.getFormatForBlock(block, blockFormat);
					FormatValue newFormat = formatFilter.map(blockThemeFormat);
					if (newFormat != null) {
						blockFormatAction.setBlock(block);
						blockFormatAction.setFormat(newFormat);
						blockFormatAction.doEdit();
					}
				}
			}
		}
	}
}
