/*
 * A background layer whose reference box spans a range of table columns: getBoxFor ignores the
 * origin code and builds the box from the table's column track edges and the owner's content box,
 * inset by the table spacing. The owner must be a TableBox.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableLayouter;
import com.dallator.xml.core.view.css.table2.TrackList;

public class ColumnBackgroundLayer extends BackgroundLayer {

	private int columnStart;
	private int columnEnd;

	public ColumnBackgroundLayer(BlockBox owner, int columnStart, int columnEnd) {
		super(owner);
		this.columnStart = columnStart;
		this.columnEnd = columnEnd;
	}

	@Override
	protected BoxRect getBoxFor(BlockBox box, short origin) {
		TableLayouter tableLayouter = ((TableBox) box).getSharedTableData();
		// Each horizontal edge moves in by half the spacing, e.g. edges at 0 and 100 with spacing
		// 10 give x from 5 to 95 and width 90; vertically the full spacing is removed at top and
		// bottom. columnEnd is inclusive, hence the edge at columnEnd + 1.
		float horizontalSpacing = tableLayouter.getHorizontalSpacing() / 2f;
		float verticalSpacing = tableLayouter.getVerticalSpacing();
		TrackList rowTrackList = tableLayouter.getColumnTrackList();
		float beginColX = rowTrackList.getTrackEdge(columnStart)
				+ horizontalSpacing;
		float endColX = rowTrackList.getTrackEdge(columnEnd + 1)
				- horizontalSpacing;
		float contentWidth = endColX - beginColX;
		float contentTop = box.getContentBoxY() + verticalSpacing;
		float contentHeight = box.getContentBoxHeight() - 2 * verticalSpacing;
		return new BoxRect(box.getContentBoxX() + beginColX, contentTop,
				contentWidth, contentHeight);
	}

}
