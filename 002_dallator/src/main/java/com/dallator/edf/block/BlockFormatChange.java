/*
 * Describes a collapsible block-formatting change and supplies two commands that carry it out.
 * FormatCommand runs a ChangeDeletion over the change range and records whether it succeeded.
 * FormatRangeCommand first reads format values for its range from the property list. It then runs
 * the same deletion with a scope list that holds the prior scope and the absolute range. On
 * success it reformats each paragraph found in that absolute range with one shared
 * BlockFormatAction. Both commands reset their applied flag when execute starts, so the flag
 * describes only the latest run.
 */
package com.dallator.edf.block;

import com.dallator.edf.changes.ChangeDeletion;
import com.dallator.edf.changes.ChangeEntryList;
import com.dallator.edf.changes.ChangeOperation;
import com.dallator.edf.changes.ChangeOperation2;
import com.dallator.edf.changes.ChangePropertyList;
import com.dallator.edf.changes.ChangeType;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.Section;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.ranges.Range;

public class BlockFormatChange extends ChangeType {
	
	public BlockFormatChange()  {
	}
	
	public String getDescription() {

		return "Block Formatting";
	}

	public boolean isDeletion() {
		
		return true;
	}

	/**
	 * createOperation and getOperation each return a fresh command, so no applied flag is shared
	 * between runs.
	 */
	public ChangeOperation2 createOperation() {

		return new FormatCommand();
	}

	public boolean isCollapsible() {

		return true;
	}

	public ChangeOperation getOperation() {
		
		return new FormatRangeCommand();
	}
	
	static final class FormatCommand extends ChangeOperation2 {
		
		private boolean applied;

		public boolean isApplied() {

			return this.applied;
		}

		public void execute() {

			// Reset first so that a null range or a failed deletion leaves the flag false.
			this.applied = false;

			Section range = getChangeRange();
			if (range != null) {
				ChangeDeletion deletion = new ChangeDeletion(this.getEditorKit());
				deletion.setScope(getScope());
				deletion.setChangeContext(getChangeContext());
				deletion.setRange(range);
				deletion.execute();
				this.applied = deletion.isSuccessful();
			}
		}
	}

	static final class FormatRangeCommand extends ChangeOperation {
		
		private boolean applied;

		public boolean isApplicable() {

			return this.applied;
		}


		public void execute() {

			this.applied = false;

			Section range = getRange();
			if (range != null) {
				// The scope handed on holds at most two elements: the current scope list itself,
				// as a single element, then the absolute DOM range.
				ArrayList ranges = new ArrayList();

				List properties = getScope();
				if (properties != null) {
					ranges.add(properties);
				}

				Range absRange = range.toRange(new CaretRange(), true, true);
				ranges.add(absRange);

				// Formats are read before the deletion executes, against the range in its
				// pre-deletion state; null means no formatting pass follows.
				FormatValue[] formats = collectFormats(range);
				
				ChangeDeletion deletion = new ChangeDeletion(this.getEditorKit());
				deletion.setScope(ranges);
				deletion.setChangeContext(getChangeContext());
				deletion.setRange(range);
				deletion.execute();
				
				if (deletion.isSuccessful()) {
					// applied becomes true on a successful deletion even when no paragraph or
					// format is found afterwards.
					this.applied = true;
					SelectionListModel paragraphs = collectParagraphList(absRange);

					if (paragraphs != null && formats != null) {
						int p = paragraphs.getSize();
						if (p > 0) {
							BlockFormatAction formatting = new BlockFormatAction(getEditorKit());
							formatting.setScope(ranges);
							formatting.setChangeContext(getChangeContext());
							formatting.setFormats(formats);
							
							// keep all paragraphs up to date while the earlier ones are reformatted
							for (int i = 0; i < p; ++i ) {
								((CaretRange) paragraphs.getElementAt(i)).setActive(true);
							}
							// Each block is deactivated just before the shared BlockFormatAction
							// formats it, so only the paragraphs not yet formatted stay active.
							for (int i = 0; i < p; ++i ) {
								BlockRange block = (BlockRange) paragraphs.getElementAt(i);
								block.deactivate();
								formatting.setBlock(block);
								formatting.execute();
							}
						}
					}
				}
			}
		}

		private SelectionListModel collectParagraphList(
			Range range
		) {
	
			ArrayList paragraphList = new ArrayList();
	
			getEditorKit().getBlockToolkit().collectParagraphs(range, paragraphList, false);
	
			return new DefaultElementList(paragraphList, null);
		}

		private FormatValue[] collectFormats(
			Section range
		) {
	
			FormatValue[] formats = null;
			
			ChangePropertyList properties = getPropertyList();
			
			if (properties != null) {
				ChangeEntryList formatList = properties.getProperty(range);
				if (formatList != null) {
					int p = formatList.size();
					// An empty entry list yields null rather than an empty array; two entries, for
					// example, give a two-element array in list order.
					if (p > 0) {
						formats = new FormatValue[p];
						
						for (int i = 0; i < p; ++i)	 {
							formats[i] = formatList.get(i).getFormat();
						}
					}
				}
			}
		
			return formats;
		}
	}
}
